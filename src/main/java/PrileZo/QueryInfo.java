package PrileZo;

/**
 * The query an operation runs, as the Bulk API 2.0 query sees it.
 */
public interface QueryInfo {
    /** The object the statement reads; its name names the statement in the log. */
    TableInfo getStatement();
}
