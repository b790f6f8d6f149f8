/*
 * Serves as the invocation handler behind a DatabaseMetaData proxy, switching on the called
 * method's name. Fixed capabilities come from constants, and connection details come from the
 * JdbcConnection and its SalesforceConnection properties. The four catalogue calls go to
 * catalogue, which filters tables through tables and like, builds each row with row and returns
 * the rows as a ResultCursor's result set. A FunctionException from that path is rethrown as
 * SQLException, and any name without a case ends in SQLFeatureNotSupportedException.
 */
package PrileZo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Answers the java.sql.DatabaseMetaData calls of a connection (a proxy's handler): the product,
 * the driver and what the SQL of the driver supports, and the catalogue (getTables, getColumns,
 * getIndexInfo, getPrimaryKeys) as sys_tables, sys_tablecolumns and sys_indexes give it. A call it
 * does not know is refused with SQLFeatureNotSupportedException.
 */
public class DatabaseInfo implements InvocationHandler {
    /**
     * Every row carries this as TABLE_CAT, and tables tests the caller's catalog pattern against
     * it, so a catalog pattern that does not match it yields no tables at all.
     */
    public static final String CATALOG = "Salesforce";
    /**
     * Written as TABLE_SCHEM in every row; a schema pattern that does not match it likewise
     * empties every catalogue result.
     */
    public static final String SCHEMA = "Salesforce";
    private final JdbcConnection connection;

    public DatabaseInfo(JdbcConnection connection) {
        this.connection = connection;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Fetched before the switch, so it is looked up on every call, including those that never
        // read it.
        SalesforceConnection sf = connection.getSalesforceConnection();
        switch (method.getName()) {
            case "getConnection": return connection;
            case "getURL": return connection.getUrl();
            case "getUserName": return sf.getProperty("User");
            case "isReadOnly": return connection.isReadOnly();
            case "getDatabaseProductName": return "Salesforce";
            case "getDatabaseProductVersion": return sf.getProperty("APIVersion");
            // Truncates the API version text to its whole part, so "58.0" gives 58; text that is
            // not a number throws NumberFormatException.
            case "getDatabaseMajorVersion": return (int) Double.parseDouble(sf.getProperty("APIVersion"));
            case "getDatabaseMinorVersion": return 0;
            case "getDriverName": return "Salesforce JDBC Driver";
            case "getDriverVersion": return "1.0";
            case "getDriverMajorVersion": return 1;
            case "getDriverMinorVersion": return 0;
            case "getJDBCMajorVersion": return 4;
            case "getJDBCMinorVersion": return 2;
            case "getIdentifierQuoteString": return "\"";
            case "getSearchStringEscape": return "\\";
            case "getExtraNameCharacters": return "";
            case "getCatalogSeparator": return ".";
            case "getCatalogTerm": return "catalog";
            case "getSchemaTerm": return "schema";
            case "getProcedureTerm": return "procedure";
            case "getSQLKeywords":
            case "getNumericFunctions":
            case "getStringFunctions":
            case "getSystemFunctions":
            case "getTimeDateFunctions":
                return "";
            case "getDefaultTransactionIsolation": return Connection.TRANSACTION_NONE;
            case "supportsTransactions": return false;
            // args[0] is the requested isolation level; only TRANSACTION_NONE is reported as
            // supported, which agrees with the default isolation and supportsTransactions above.
            case "supportsTransactionIsolationLevel": return (Integer) args[0] == Connection.TRANSACTION_NONE;
            case "getResultSetHoldability": return ResultSet.HOLD_CURSORS_OVER_COMMIT;
            // Only forward-only result sets are claimed; the concurrency check below also requires
            // read-only, so TYPE_FORWARD_ONLY with CONCUR_UPDATABLE gives false.
            case "supportsResultSetType": return (Integer) args[0] == ResultSet.TYPE_FORWARD_ONLY;
            case "supportsResultSetConcurrency":
                return (Integer) args[0] == ResultSet.TYPE_FORWARD_ONLY && (Integer) args[1] == ResultSet.CONCUR_READ_ONLY;
            case "supportsBatchUpdates":
            case "supportsSavepoints":
            case "supportsGetGeneratedKeys":
            case "supportsStoredProcedures":
            case "supportsMultipleResultSets":
                return false;
            case "getRowIdLifetime": return RowIdLifetime.ROWID_UNSUPPORTED;
            case "nullsAreSortedLow": return true;
            case "nullsAreSortedHigh":
            case "nullsAreSortedAtStart":
            case "nullsAreSortedAtEnd":
                return false;
            case "storesMixedCaseIdentifiers": return true;
            case "supportsMixedCaseIdentifiers":
            case "storesUpperCaseIdentifiers":
            case "storesLowerCaseIdentifiers":
                return false;
            case "getTables":
            case "getColumns":
            case "getIndexInfo":
            case "getPrimaryKeys":
                try {
                    // getTables and getColumns read their patterns from args[0..3], while
                    // getIndexInfo and getPrimaryKeys take the exact table name in args[2].
                    return catalogue(sf, method.getName(), args);
                } catch (FunctionException e) {
                    throw new SQLException(e.getMessage(), null, 0, e);
                }
            case "unwrap":
                // Hands back the proxy itself when it already implements the requested interface,
                // because there is no inner object to unwrap.
                if (((Class<?>) args[0]).isInstance(proxy)) return proxy;
                throw new java.sql.SQLException("Not a wrapper for " + ((Class<?>) args[0]).getName());
            case "isWrapperFor": return ((Class<?>) args[0]).isInstance(proxy);
            // Object's methods also reach the handler; hashCode and equals both go by proxy
            // identity, so they stay consistent with each other.
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            case "toString": return "DatabaseMetaData of " + connection.getUrl();
            default:
                throw new SQLFeatureNotSupportedException(method.getName());
        }
    }

    /** The rows of getTables, getColumns, getIndexInfo or getPrimaryKeys for the arguments. */
    private static ResultSet catalogue(SalesforceConnection sf, String name, Object[] args) throws QueryException {
        List<ServiceRequest> rows = new ArrayList<ServiceRequest>();
        if (name.equals("getTables")) {
            for (String[] t : tables(sf, args)) {
                // args[3] is the requested table types; null keeps every table, and {"VIEW"} drops
                // the TABLE rows. TYPE_CAT and the later columns stay unset in each row.
                if (args[3] == null || Arrays.asList((String[]) args[3]).contains(t[1])) rows.add(row(t[0], "TABLE_TYPE", t[1]));
            }
            return ResultCursor.of(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM",
                    "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION").toResultSet(null);
        }
        if (name.equals("getColumns")) {
            for (String[] t : tables(sf, args)) {
                // The column metadata is fetched once for each table that matched the patterns.
                ColumnMetadata[] columns = CatalogOperations.columns(sf, t[0]);
                for (int i = 0; i < columns.length; i++) {
                    Column c = (Column) columns[i];
                    // Only an explicit "false" makes a column non-nullable; a missing attribute
                    // counts as nullable.
                    boolean nullable = !"false".equals(c.getAttribute("nillable"));
                    String column = MetadataHelper.shownName(sf, c.getName());
                    // The filter runs after i is fixed, so ORDINAL_POSITION keeps the column's
                    // place among all its table's columns: the third column is reported as 3 even
                    // when the first two were filtered out.
                    if (!like((String) args[3], column)) continue;
                    // COLUMN_SIZE takes the precision when it is positive and the size otherwise.
                    // For example, precision 18 gives 18, and precision 0 with size 255 gives 255.
                    rows.add(row(t[0], "COLUMN_NAME", column, "DATA_TYPE", String.valueOf(c.getSqlType()), "TYPE_NAME",
                            JDBCType.valueOf(c.getSqlType()).getName(), "COLUMN_SIZE", String.valueOf(c.getPrecision() > 0 ? c.getPrecision() : c.getSize()),
                            "DECIMAL_DIGITS", String.valueOf(c.getScale()), "NUM_PREC_RADIX", "10", "NULLABLE", nullable ? "1" : "0",
                            "REMARKS", c.getDescription(), "ORDINAL_POSITION", String.valueOf(i + 1), "IS_NULLABLE", nullable ? "YES" : "NO",
                            "IS_AUTOINCREMENT", "NO", "IS_GENERATEDCOLUMN", c.isDbGenerated() ? "YES" : "NO"));
                }
            }
            return ResultCursor.of(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
                    "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
                    "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE",
                    "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN").toResultSet(null);
        }
        boolean keys = name.equals("getPrimaryKeys");
        // The table name is used as given, not as a pattern, for both getIndexInfo and
        // getPrimaryKeys.
        for (IndexInfo index : CatalogOperations.indexes(sf, (String) args[2])) {
            boolean unique = "true".equals(index.getValue("IsUnique"));
            // For primary keys, every non-primary entry is skipped; for getIndexInfo, args[3] is
            // the unique-only flag, and when it is true, non-unique indexes are skipped.
            if (keys ? !"true".equals(index.getValue("IsPrimary")) : (Boolean) args[3] && !unique) continue;
            // KEY_SEQ is computed before the add, so rows number 1, 2, 3. Each key row after the
            // first copies the first row's PK_NAME, so all key columns share one name.
            // ORDINAL_POSITION is always "1".
            rows.add(row((String) args[2], "COLUMN_NAME", index.getValue("ColumnName"), keys ? "PK_NAME" : "INDEX_NAME",
                    keys && !rows.isEmpty() ? rows.get(0).getValue("PK_NAME") : index.getValue("IndexName"), "KEY_SEQ", String.valueOf(rows.size() + 1),
                    "NON_UNIQUE", String.valueOf(!unique), "TYPE", String.valueOf(DatabaseMetaData.tableIndexOther),
                    "ORDINAL_POSITION", "1", "ASC_OR_DESC", index.getValue("SortOrder")));
        }
        // Primary keys and index info expose different column lists over the same kind of rows;
        // names not listed, such as KEY_SEQ in index info, do not appear.
        return (keys ? ResultCursor.of(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME")
                : ResultCursor.of(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE",
                        "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITION")).toResultSet(null);
    }

    /** The tables of the catalogue (name, TABLE or VIEW) that the catalog, schema and name patterns of the arguments match. */
    private static List<String[]> tables(SalesforceConnection sf, Object[] args) throws QueryException {
        List<String[]> tables = new ArrayList<String[]>();
        for (String[] t : CatalogOperations.tables(sf)) {
            // Catalog and schema patterns are checked against the constants and the name pattern
            // against t[0]; a null pattern at any position matches everything.
            if (like((String) args[0], CATALOG) && like((String) args[1], SCHEMA) && like((String) args[2], t[0])) tables.add(t);
        }
        return tables;
    }

    /** True when the JDBC pattern (% any text, _ any character, null all) matches the name, without regard to case. */
    private static boolean like(String pattern, String name) {
        // A null pattern short-circuits to true, so no evaluation context is built for it.
        return pattern == null || new EvaluationContext(null).compare(name, pattern, Operator.LIKE);
    }

    /** A row of the table with the catalog and schema, and the names and values given. */
    private static ServiceRequest row(String table, String... pairs) {
        ServiceRequest row = new ServiceRequest();
        row.setValue("TABLE_CAT", CATALOG);
        row.setValue("TABLE_SCHEM", SCHEMA);
        row.setValue("TABLE_NAME", table);
        // pairs must alternate name and value; an odd count indexes past the end of the array. A
        // pair named TABLE_CAT, TABLE_SCHEM or TABLE_NAME would overwrite the value set above.
        for (int i = 0; i < pairs.length; i += 2) row.setValue(pairs[i], pairs[i + 1]);
        return row;
    }
}
