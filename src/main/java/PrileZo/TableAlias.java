package PrileZo;

/**
 * A table of a FROM clause: the object (or a subquery) and the alias it goes by.
 */
public class TableAlias extends TableInfo {
    protected String alias;
    protected TableAlias source;

    public TableAlias(String name, String alias) {
        super(name);
        this.alias = alias;
    }

    /** A table that stands for the joins of the source table, pushed to Salesforce as one query. */
    public TableAlias(String name, TableAlias source, JoinDescriptor join) {
        this(name, source.getAlias());
        this.source = source;
        this.join = join;
    }

    @Override
    public String getAliasName() {
        return alias;
    }

    /** The alias, else the table name. */
    @Override
    public String getAlias() {
        return alias != null ? alias : name;
    }

    @Override
    public QuerySpecification getSubquery() {
        return (QuerySpecification) subquery;
    }

    public void setSubquery(QuerySpecification subquery) {
        this.subquery = subquery;
    }

    /** Temporary tables are named with a leading '#'. */
    public boolean isTemporary() {
        return name != null && name.startsWith("#");
    }

    /** The table a generated table stands for; null for a plain table. */
    public TableAlias getSource() {
        return source;
    }
}
