package PrileZo;

/**
 * The attributes a data source reports for a column of a result (ColumnName, TableName,
 * BaseColumnName, DataTypeName, ...).
 */
public interface ColumnAttributes {
    String getAttribute(String name);
}
