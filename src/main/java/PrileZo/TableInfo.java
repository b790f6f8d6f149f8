package PrileZo;

import java.util.Hashtable;

/**
 * A table: its name, catalog and schema, and the describe attributes of the Salesforce object
 * (queryable, createable, ...; names without regard to case).
 */
public class TableInfo {
    protected String name;
    protected String catalog = DatabaseInfo.CATALOG;
    protected String schema = DatabaseInfo.SCHEMA;
    protected final Hashtable<String, String> attributes = new Hashtable<String, String>();

    /** What the engine reads the table through besides its name: a join pushed as one query, a subquery, a function's arguments. */
    protected String aliasName;
    protected Object hints;
    protected JoinDescriptor join;
    protected AbstractRowSource subquery;
    protected Object arguments;
    protected Criteria condition;
    protected Pivot pivot;

    public TableInfo(String name) {
        this.name = name;
    }

    public TableInfo(String catalog, String schema, String name, String alias, Object hints, JoinDescriptor join,
            AbstractRowSource subquery, Object arguments, Criteria condition, Pivot pivot) {
        this(name);
        this.catalog = catalog;
        this.schema = schema;
        this.aliasName = alias;
        this.hints = hints;
        this.join = join;
        this.subquery = subquery;
        this.arguments = arguments;
        this.condition = condition;
        this.pivot = pivot;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return name;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getAlias() {
        return name;
    }

    public String getAttribute(String attribute) {
        return attributes.get(attribute.toLowerCase());
    }

    public void setAttribute(String attribute, String value) {
        if (value != null) attributes.put(attribute.toLowerCase(), value);
    }

    public boolean isNestedQuery() {
        return getSubquery() != null;
    }

    /** The alias the table was given; null without one. */
    public String getAliasName() {
        return aliasName;
    }

    public boolean isAliased() {
        return getAliasName() != null;
    }

    public String getDisplayName() {
        return getAlias();
    }

    public String getSchemaName() {
        return schema;
    }

    public String getQualifiedName() {
        return catalog + "." + schema + "." + name;
    }

    public Object getHints() {
        return hints;
    }

    /** The joins of a table that stands for a join pushed to Salesforce as one query; null for others. */
    public JoinDescriptor getJoin() {
        return join;
    }

    public AbstractRowSource getSubquery() {
        return subquery;
    }

    public Object getArguments() {
        return arguments;
    }

    public Criteria getCondition() {
        return condition;
    }

    public Pivot getPivot() {
        return pivot;
    }

    public boolean isTableValuedFunction() {
        return arguments != null;
    }

    /** An object of Salesforce, described by its metadata. */
    public boolean isBaseTable() {
        return !isNestedQuery() && join == null && !isTableValuedFunction();
    }
}
