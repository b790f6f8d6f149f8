package PrileZo;

/**
 * A column of a select list as the operations see it: its result name, the column it reads and
 * the table it comes from.
 */
public interface ColumnExpression {
  String getName();

  String getColumnName();

  String getTableAlias();

  TableAlias getTable();
}
