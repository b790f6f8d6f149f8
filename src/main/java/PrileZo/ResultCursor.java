/*
 * fetch runs the script once per page and passes this cursor as the RequestPreparer, so
 * prepareRequest receives each row and queues it. isRowAvailable drains that queue through the
 * filter, offset and limits, setting row and rowCount. getValue evaluates a column's expression on
 * that row. invoke serves both the ResultSet and ResultSetMetaData proxies, which share row,
 * rowCount and wasNull, and get turns a value's text into the requested Java type. Columns come
 * from addColumn, from schema rows during the first page, or from addColumnsOfRows.
 */
package PrileZo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import org.w3c.dom.Element;

/**
 * The rows of a SELECT, read page by page: each page runs the script again with the link the
 * last page gave as rows@next. When the SOQL does not hold the whole query, the cursor filters
 * the rows by the WHERE and applies OFFSET and LIMIT itself. It answers the java.sql.ResultSet
 * and ResultSetMetaData calls of its proxies (toResultSet); a call it does not know is refused
 * with SQLFeatureNotSupportedException.
 */
public class ResultCursor implements QueryCursor, RequestPreparer, InvocationHandler {
    private final DatabaseConnection database;
    private final Element script;
    /**
     * Shared with the script on every page: it carries rows@next, and for a view its values are
     * copied into the rows.
     */
    private final ServiceRequest input;
    /**
     * Passed to each runScript and read here for the "parsingState" entry.
     */
    private final Hashtable<String, Object> objects;
    /** The parsed query; null for SOQL passed through, whose columns come as schema rows. */
    private final SelectQuery query;
    /**
     * Zero or less means no cap on the rows returned.
     */
    final int maxRows;
    private final List<Column> columns = new ArrayList<Column>();
    private final List<String> names = new ArrayList<String>();
    private final List<String> labels = new ArrayList<String>();
    private final List<Expression> values = new ArrayList<Expression>();
    /**
     * Rows of the pages read so far that isRowAvailable has not yet taken.
     */
    private final ArrayDeque<ServiceRequest> rows = new ArrayDeque<ServiceRequest>();
    private final EvaluationContext evaluation;
    /**
     * filter, offset and limit stay null, 0 and -1 (no limit) unless the cursor does the query's
     * WHERE, OFFSET and LIMIT itself.
     */
    private Criteria filter;
    private int offset;
    private int limit = -1;
    /**
     * The link the last page returned; null after the last page.
     */
    private String nextLink;
    /**
     * Set once the first page has been read; schema rows add columns only before that.
     */
    private boolean fetched;
    private boolean done;
    boolean closed;
    private boolean wasNull;
    /**
     * The current row; null before the first row and after the last.
     */
    private ServiceRequest row;
    /**
     * The number of rows returned so far, which is also the number of the current row, counted
     * from 1.
     */
    int rowCount;
    private Statement statement;
    private String method = "GET";
    /** Set for a view's rows, which the cursor filters by the whole WHERE itself; a row without a value of the view's request takes it. */
    boolean clientSide;

    public ResultCursor(DatabaseConnection database, Element script, ServiceRequest input, Hashtable<String, Object> objects,
            SelectQuery query, int maxRows) {
        this.database = database;
        this.script = script;
        this.input = input;
        this.objects = objects;
        this.query = query;
        this.maxRows = maxRows;
        // The evaluation context that the column expressions and the filter are evaluated in.
        this.evaluation = new EvaluationContext(database);
    }

    /** The block of the script each page runs: GET, or GETDELETED for the deleted records. */
    public void setMethod(String method) {
        this.method = method;
    }

    /** Adds a result column: its metadata, name, label and the expression that reads it from a row. */
    public void addColumn(Column column, String name, String label, Expression value) {
        columns.add(column);
        names.add(name);
        labels.add(label);
        values.add(value);
    }

    /** Takes a row of the operation: a schema row (@isschema) names a column of SOQL passed through. */
    @Override
    public void prepareRequest(ServiceRequest request) {
        // The loop runs only for a view; a value the row already has is kept.
        for (String name : clientSide ? input.getNames() : new ArrayList<String>()) {
            if (request.getValue(name) == null && input.getValue(name) != null) request.setValue(name, input.getValue(name));
        }
        if (!"true".equals(request.getValue("@isschema"))) {
            rows.add(request);
        } else if (query == null && !fetched) {
            ColumnInfo c = new ColumnInfo(request.getValue("ColumnName"), null);
            c.setDataTypeName(request.getValue("DataTypeName"));
            addColumn(c, c.getName(), c.getName(), new ColumnReference((String) null, c.getName()));
        }
    }

    /**
     * The first page sends a null rows@next. runScript delivers the page's rows through
     * prepareRequest and returns the next link. The method returns false only when the last page
     * was already read, so rows then stays empty.
     */
    private boolean fetch() throws QueryException {
        if (done) return false;
        input.setValue("rows@next", nextLink);
        nextLink = database.runScript(script, method, input, objects, this);
        done = nextLink == null;
        // Checked once, after the first page: the cursor takes over WHERE, LIMIT and OFFSET for a
        // view, for given SOQL, or when the parser did not complete the query. Otherwise every row
        // passes.
        if (!fetched && query != null) {
            QueryParser state = (QueryParser) objects.get("parsingState");
            if (clientSide || input.getValue("SOQL") != null || state != null && !state.isComplete()) {
                filter = query.getWhere() == null ? null : DatabaseConnection.strip(query.getWhere(), "FilterScope", new String[1]);
                QueryLimit window = new QueryLimit(query.getLimit(), query.getOffset());
                limit = window.getLimit();
                offset = window.getOffset();
            }
        }
        fetched = true;
        return true;
    }

    /**
     * Moves to the next row; false after the last. In FetchMode.DEFAULT it only tells whether the
     * query has rows left, reading its first page if need be, and stays where it is.
     */
    @Override
    public boolean isRowAvailable(int mode) throws QueryException {
        if (mode == FetchMode.DEFAULT) {
            if (!fetched) fetch();
            // True while rows are queued or pages remain, so an empty last page can still report
            // true.
            return !rows.isEmpty() || !done;
        }
        // rowCount counts only rows returned, so filtered and skipped rows do not use up maxRows
        // or the limit. For example, with LIMIT 10 OFFSET 5, the first five rows that pass the
        // filter are dropped, and the loop stops after ten are returned.
        while (!closed && (maxRows <= 0 || rowCount < maxRows) && (limit < 0 || rowCount < limit)) {
            if (rows.isEmpty()) {
                // An empty page loops back, so the next page is fetched before giving up.
                if (!fetch()) break;
                continue;
            }
            ServiceRequest next = rows.poll();
            try {
                if (filter != null && !Criteria.isTrue(filter.evaluate(evaluation, next))) continue;
            } catch (Exception e) {
                throw new QueryException("", Strings.getMessage(e), e);
            }
            // OFFSET is applied after the filter, so it counts only matching rows.
            if (offset > 0) {
                offset--;
                continue;
            }
            row = next;
            rowCount++;
            return true;
        }
        // Clearing row makes getValue fail after the end instead of returning the last row again.
        row = null;
        return false;
    }

    public boolean next() throws QueryException {
        return isRowAvailable(0);
    }

    /** Moves to the next row; false after the last. */
    @Override
    public boolean isExhausted() throws QueryException {
        return isRowAvailable(0);
    }

    /** The cursor reports to no listener. */
    @Override
    public void setListener(CursorListener listener) {
    }

    /** The value of the column in the current row, which is the row of that number. */
    @Override
    public Object getValueAt(int column, int rowNumber) throws QueryException {
        // The cursor only moves forward, so only the current row (numbered by rowCount) can be
        // read.
        if (rowNumber != rowCount) throw new QueryException("", "Row " + rowNumber + " is not the current row.");
        return getValue(column);
    }

    /** The text of the column (from 0) in the current row; null for NULL. */
    @Override
    public Object getValue(int column) throws QueryException {
        if (row == null) throw new QueryException("", "There is no current row.");
        try {
            Object value = values.get(column).evaluate(evaluation, row);
            // Every value is reported as text, and get converts it by the column's type.
            return value == null ? null : value.toString();
        } catch (QueryException e) {
            throw e;
        } catch (Exception e) {
            throw new QueryException("", Strings.getMessage(e), e);
        }
    }

    /** Reads the first page and adds a column for each value of its first row (a script's own columns). */
    void addColumnsOfRows() throws QueryException {
        // Reads the first page if need be, so the first row is queued for its names; names in
        // later rows only get no column.
        if (!fetched) fetch();
        for (String name : rows.isEmpty() ? new ArrayList<String>() : rows.peek().getNames()) {
            if (!names.contains(name)) addColumn(new ColumnInfo(name, null), name, name, new ColumnReference((String) null, name));
        }
    }

    /** A cursor over rows already made: a column for each name. */
    static ResultCursor of(List<? extends ServiceRequest> rows, String... names) {
        // No database or script: done and fetched are set, so fetch never runs a script and the
        // queued rows are all there is.
        ResultCursor cursor = new ResultCursor(null, null, null, null, null, 0);
        cursor.done = true;
        cursor.fetched = true;
        cursor.rows.addAll(rows);
        for (String name : names) cursor.addColumn(new ColumnInfo(name, null), name, name, new ColumnReference((String) null, name));
        return cursor;
    }

    /** The columns, each under its name and label. */
    @Override
    public Column[] getColumns() throws QueryException {
        // Fetching first lets the schema rows of passed-through SOQL add their columns before they
        // are reported.
        if (!fetched) fetch();
        Column[] result = new Column[columns.size()];
        for (int i = 0; i < result.length; i++) {
            Column c = columns.get(i);
            result[i] = ColumnMetadataImpl.derive(i, c.getEntityName(), null, names.get(i), labels.get(i), c);
        }
        return result;
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public boolean isOpen() {
        return !closed;
    }

    @Override
    public void close() {
        closed = true;
        // Dropping the queued rows and setting closed ends any further isRowAvailable loop.
        rows.clear();
    }

    /** The cursor as a java.sql.ResultSet of the statement; under StripCustomSuffix the labels go without "__c". */
    public ResultSet toResultSet(Statement statement) {
        this.statement = statement;
        // Labels are rewritten in place, so findColumn and getColumnLabel both see the shown
        // names; a cursor from of() keeps its labels.
        if (database != null) labels.replaceAll(label -> MetadataHelper.shownName(database.getConnection(), label));
        return (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ResultSet.class }, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        try {
            // Both proxies share this handler, so the proxy's interface decides which set of calls
            // applies.
            if (proxy instanceof ResultSetMetaData) return describe(proxy, name, args);
            switch (name) {
                case "next": return isRowAvailable(0);
                case "close": close(); return null;
                case "isClosed": return closed;
                case "wasNull": return wasNull;
                // JDBC's getRow is 0 when there is no current row.
                case "getRow": return row == null ? 0 : rowCount;
                case "getStatement": return statement;
                // findColumn returns a 0-based index, while JDBC columns start at 1.
                case "findColumn": return findColumn((String) args[0]) + 1;
                case "getType": return ResultSet.TYPE_FORWARD_ONLY;
                case "getConcurrency": return ResultSet.CONCUR_READ_ONLY;
                case "getHoldability": return ResultSet.HOLD_CURSORS_OVER_COMMIT;
                case "getFetchDirection": return ResultSet.FETCH_FORWARD;
                case "getFetchSize": return 0;
                case "setFetchSize": case "clearWarnings": return null;
                case "getWarnings": return null;
                case "getMetaData":
                    // Fetching the first page first lets the metadata see the columns that schema
                    // rows add.
                    getColumns();
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ResultSetMetaData.class }, this);
                case "unwrap":
                    if (((Class<?>) args[0]).isInstance(proxy)) return proxy;
                    throw new SQLException("Not a wrapper for " + ((Class<?>) args[0]).getName());
                case "isWrapperFor": return ((Class<?>) args[0]).isInstance(proxy);
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                case "toString": return "ResultSet of " + query;
                default:
                    // A getter takes a 1-based index or a case-insensitive label, for example
                    // getInt(2) reads column index 1; a second argument, such as getObject's
                    // class, is passed on.
                    if (name.startsWith("get") && args != null && args.length >= 1 && (args[0] instanceof Integer || args[0] instanceof String)) {
                        int column = args[0] instanceof Integer ? (Integer) args[0] - 1 : findColumn((String) args[0]);
                        return get(name, column, args.length > 1 ? args[1] : null);
                    }
                    throw new SQLFeatureNotSupportedException(name);
            }
        } catch (FunctionException e) {
            // The cause is kept on the SQLException.
            throw new SQLException(e.getMessage(), null, 0, e);
        }
    }

    private int findColumn(String label) throws SQLException {
        for (int i = 0; i < labels.size(); i++) {
            // With duplicate labels, the first match wins.
            if (labels.get(i).equalsIgnoreCase(label)) return i;
        }
        throw new SQLException("There is no column " + label + ".");
    }

    private Object get(String getter, int column, Object type) throws Exception {
        if (column < 0 || column >= columns.size()) throw new SQLException("There is no column " + (column + 1) + ".");
        String text = (String) getValue(column);
        // Every getter sets wasNull before converting, including getInt, which returns 0 for NULL.
        wasNull = text == null;
        int sqlType = columns.get(column).getSqlType();
        switch (getter) {
            case "getString": case "getNString": return text;
            case "getObject":
                Object value = text == null ? null : typed(text, sqlType);
                // For example, getObject(1, Long.class) on an INTEGER column holding "42" yields
                // an Integer, which is not a Long, so the call is refused; String.class gives the
                // text instead.
                if (type == null || !(type instanceof Class) || value == null || ((Class<?>) type).isInstance(value)) return value;
                if (type == String.class) return text;
                throw new SQLFeatureNotSupportedException("getObject as " + ((Class<?>) type).getName());
            case "getBoolean": return text != null && Strings.parseBoolean(text, false);
            // The text is parsed through BigDecimal, so "12.7" read with getInt gives 12.
            case "getInt": return text == null ? 0 : new BigDecimal(text).intValue();
            case "getLong": return text == null ? 0L : new BigDecimal(text).longValue();
            case "getShort": return text == null ? (short) 0 : new BigDecimal(text).shortValue();
            case "getByte": return text == null ? (byte) 0 : new BigDecimal(text).byteValue();
            case "getDouble": return text == null ? 0d : Double.parseDouble(text);
            case "getFloat": return text == null ? 0f : Float.parseFloat(text);
            case "getBigDecimal": return text == null ? null : new BigDecimal(text);
            case "getDate": case "getTime": case "getTimestamp":
                // These getters convert by the getter's name, whatever the column's type.
                return text == null ? null : typed(text, getter.equals("getDate") ? Types.DATE : getter.equals("getTime") ? Types.TIME : Types.TIMESTAMP);
            case "getBytes": return text == null ? null : Base64.getDecoder().decode(text);
            default: throw new SQLFeatureNotSupportedException(getter);
        }
    }

    /** The text as the Java object of the java.sql type. */
    private static Object typed(String text, int sqlType) throws QueryException {
        switch (sqlType) {
            case Types.BOOLEAN: return Boolean.valueOf(text);
            case Types.INTEGER: return new BigDecimal(text).intValue();
            case Types.BIGINT: return new BigDecimal(text).longValue();
            case Types.DOUBLE: return Double.valueOf(text);
            case Types.DATE: return java.sql.Date.valueOf(DateTime.parse(text).toOffsetDateTime().toLocalDate());
            case Types.TIMESTAMP: return Timestamp.from(DateTime.parse(text).toOffsetDateTime().toInstant());
            // A trailing Z or + offset is cut off, for example "10:15:30Z" becomes "10:15:30".
            case Types.TIME: return java.sql.Time.valueOf(LocalTime.parse(text.replaceAll("[Z+].*$", "")));
            case Types.VARBINARY: return Base64.getDecoder().decode(text);
            default: return text;
        }
    }

    private Object describe(Object proxy, String name, Object[] args) throws SQLException {
        if (name.equals("getColumnCount")) return columns.size();
        if (name.equals("unwrap") || name.equals("isWrapperFor")) {
            boolean is = ((Class<?>) args[0]).isInstance(proxy);
            if (name.equals("isWrapperFor")) return is;
            if (is) return proxy;
            throw new SQLException("Not a wrapper for " + ((Class<?>) args[0]).getName());
        }
        // Every other metadata call needs the 1-based column number as its first argument.
        if (args == null || !(args[0] instanceof Integer)) throw new SQLFeatureNotSupportedException(name);
        int i = (Integer) args[0] - 1;
        if (i < 0 || i >= columns.size()) throw new SQLException("There is no column " + args[0] + ".");
        Column c = columns.get(i);
        int type = c.getSqlType();
        switch (name) {
            case "getColumnName": return names.get(i);
            case "getColumnLabel": return labels.get(i);
            case "getColumnType": return type;
            case "getColumnTypeName": return JDBCType.valueOf(type).getName();
            case "getColumnClassName":
                Class<?>[] classes = { Boolean.class, Integer.class, Long.class, Double.class, java.sql.Date.class, Timestamp.class,
                        java.sql.Time.class, byte[].class };
                // The type's position in this list picks the class at the same position, for
                // example BIGINT at 2 gives java.lang.Long; any other type gives String.
                int k = java.util.Arrays.asList(Types.BOOLEAN, Types.INTEGER, Types.BIGINT, Types.DOUBLE, Types.DATE, Types.TIMESTAMP,
                        Types.TIME, Types.VARBINARY).indexOf(type);
                return (k < 0 ? String.class : classes[k]).getName();
            case "getTableName": return c.getEntityName() == null ? "" : c.getEntityName();
            case "getSchemaName": return DatabaseInfo.SCHEMA;
            case "getCatalogName": return DatabaseInfo.CATALOG;
            // A column is nullable unless its nillable attribute is exactly "false".
            case "isNullable": return "false".equals(c.getAttribute("nillable")) ? ResultSetMetaData.columnNoNulls : ResultSetMetaData.columnNullable;
            // Precision falls back to the size when it is not positive, and display size falls
            // back to 255 in the same case.
            case "getPrecision": return c.getPrecision() > 0 ? c.getPrecision() : c.getSize();
            case "getScale": return c.getScale();
            case "getColumnDisplaySize": return c.getSize() > 0 ? c.getSize() : 255;
            case "isSigned": return type == Types.INTEGER || type == Types.BIGINT || type == Types.DOUBLE;
            case "isCurrency": return "currency".equals(c.getAttribute("sf_type"));
            case "isSearchable": return true;
            case "isReadOnly": return true;
            case "isAutoIncrement": case "isCaseSensitive": case "isWritable": case "isDefinitelyWritable": return false;
            default: throw new SQLFeatureNotSupportedException(name);
        }
    }
}
