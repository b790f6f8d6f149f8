package PrileZo;

/**
 * A table of a FROM clause: the object (or a subquery) and the alias it goes by.
 */
public class TableAlias extends TableInfo {
  protected String alias;
  protected QuerySpecification subquery;
  protected TableAlias source;

  public TableAlias(String name, String alias) {
    super(name);
    this.alias = alias;
  }

  /** The alias, else the table name. */
  @Override
  public String getAlias() {
    return alias != null ? alias : name;
  }

  public QuerySpecification getSubquery() {
    return subquery;
  }

  public void setSubquery(QuerySpecification subquery) {
    this.subquery = subquery;
  }

  @Override
  public boolean isNestedQuery() {
    return subquery != null;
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
