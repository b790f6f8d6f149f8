package PrileZo;

import java.util.List;

/**
 * The SQL of a database the driver may write rows to through its JDBC driver: the driver class,
 * how names are quoted, and the statement that inserts or updates rows from a staging table.
 */
abstract class SqlDialect {
    public abstract String getDriverName();

    /** The handle of this dialect that the nodes of its statements are built with. */
    public abstract Table getDialect();

    /** String.format pattern of a quoted name. */
    public abstract String getQuotePattern();

    /** A fresh dialect of the same kind. */
    protected abstract SqlDialect createDialect();

    public abstract boolean supportsUpsert();

    public abstract boolean supportsSchemas();

    public abstract boolean supportsLimit();

    /** The statement that inserts the rows of alias into table, or updates those whose keys are there. */
    public abstract String buildUpsertSql(String table, String alias, List<String> columns, int[] keys) throws Exception;

    public abstract String getVersion() throws Exception;

    public abstract String quoteIdentifier(String name);

    /** The name as this dialect writes it in a statement. */
    public String quoteName(String name) {
        return quoteIdentifier(name);
    }
}
