package PrileZo;

/**
 * The FROM clause of a query as the SOQL builder joins it: the main table and the joins that are
 * relationships.
 */
public class FromClause extends JoinDescriptor {
  public FromClause(SelectQuery query) {
    mainTable = query.getTableName();
  }
}
