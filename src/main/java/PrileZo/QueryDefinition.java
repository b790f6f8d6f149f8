package PrileZo;

/**
 * The query an operation runs, under the name the Bulk API 1.0 reader gives it.
 */
public interface QueryDefinition extends QueryInfo {
}
