package PrileZo;

import java.sql.SQLException;

/**
 * How a database names things in the SQL the driver writes for it: whether and how names are
 * quoted, the alias its statements need, and the text of a SQL fragment in its form.
 */
abstract class SqlIdentifier {
    public abstract String getAlias();

    public abstract boolean supportsQuoting();

    public abstract boolean supportsAlias();

    public abstract boolean requiresAlias();

    /** String.format pattern of a quoted name. */
    public abstract String getQuotePattern();

    public abstract int normalizeIndex(int index);

    public abstract Object normalizeValue(Object value, int index) throws SQLException;

    /** The fragment's SQL as this database reads it. */
    public abstract String toSqlString(SqlFragment fragment) throws Exception;

    protected abstract SqlIdentifier copyWithAlias();

    public abstract Table getSource();

    /** The options a formatter writes this database's SQL with: names quoted by its pattern, if it quotes. */
    public SqlFormatter.Options getFormatOptions() {
        SqlFormatter.Options options = new SqlFormatter.Options();
        options.quotePattern = supportsQuoting() ? getQuotePattern() : "%s";
        return options;
    }
}
