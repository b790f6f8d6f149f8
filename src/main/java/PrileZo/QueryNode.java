package PrileZo;

/**
 * A query as the rewrite rules change it: its table and its WHERE.
 */
public interface QueryNode {
    Condition getWhere();

    void setWhere(Condition where);

    TableInfo getTable();
}
