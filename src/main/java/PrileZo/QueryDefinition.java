package PrileZo;

/**
 * The query an operation runs, as the Bulk API 1.0 reader reads it.
 */
public interface QueryDefinition extends QueryInfo {
}
