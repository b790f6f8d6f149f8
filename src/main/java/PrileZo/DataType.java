package PrileZo;

/**
 * The kind of a literal value in a statement.
 */
public enum DataType {
    NULL, STRING, NUMBER, BOOLEAN, DATE, DATETIME
}
