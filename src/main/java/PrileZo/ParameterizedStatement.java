/*
 * Implements java.sql.PreparedStatement by keeping the SQL text and filling the inherited
 * parameters list through the setter methods. Every supported setter goes through set, which wraps
 * its argument in a Value whose DataType is picked by the argument's Java class. The three run
 * methods pass the stored text on to the inherited methods that take text. The setters for binary
 * data, streams, LOBs, arrays, URLs, row IDs and XML, and the batch and metadata calls, throw
 * SQLFeatureNotSupportedException.
 */
package PrileZo;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The driver's java.sql.PreparedStatement: a statement whose '?' marks stand for values set by
 * position. Each run parses the text with the values set, each as a literal of the type it was
 * set as (SqlParser), so the statement runs again with new values.
 */
public class ParameterizedStatement extends JdbcStatement implements PreparedStatement {
    /**
     * The text given at construction, run unchanged by each of the three run methods.
     */
    private final String sql;

    public ParameterizedStatement(JdbcConnection connection, String sql, int kind, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        // Kind, type, concurrency and holdability all go to JdbcStatement; this class adds only
        // the text.
        super(connection, kind, resultSetType, resultSetConcurrency, resultSetHoldability);
        this.sql = sql;
    }

    /** Sets the value of the '?' at the position (from 1): a date as YYYY-MM-DD, a timestamp in UTC with Z. */
    private void set(int index, Object x) throws SQLException {
        // The open check comes before the index check and the padding, so a call that fails here
        // leaves the parameter list as it was.
        checkOpen();
        // Positions count from 1, as in JDBC, so 0 and negative indexes are rejected here rather
        // than failing on the list.
        if (index < 1) throw new SQLException("The parameter index " + index + " is out of range.");
        while (parameters.size() < index) parameters.add(null);
        // Positions may be set in any order: setting index 3 on an empty list first adds three
        // nulls, then replaces the third, so positions 1 and 2 stay plain nulls until set.
        // Timestamp is tested before the other types, so an instant becomes ISO-8601 UTC text such
        // as 2020-01-02T03:04:05Z. A java.sql.Date gives YYYY-MM-DD. BigDecimal uses
        // toPlainString, so 1E+3 becomes "1000" with no exponent. A Time is not a java.sql.Date,
        // so it falls through to a STRING of its toString, and so does any other object. A null
        // becomes a STRING Value with null text.
        parameters.set(index - 1, x instanceof Timestamp ? new Value(DataType.DATETIME, ((Timestamp) x).toInstant().toString())
                : x instanceof Date ? new Value(DataType.DATE, x.toString())
                : x instanceof BigDecimal ? new Value(DataType.NUMBER, ((BigDecimal) x).toPlainString())
                : x instanceof Number ? new Value(DataType.NUMBER, ColumnBinding.text(x))
                : x instanceof Boolean ? new Value(DataType.BOOLEAN, x.toString())
                : new Value(DataType.STRING, x == null ? null : x.toString()));
    }

    @Override
    public boolean execute() throws SQLException {
        // Runs the stored text with whatever values the parameter list holds at this moment.
        return execute(sql);
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // Like execute(), but through the inherited query path, which returns a ResultSet.
        return executeQuery(sql);
    }

    @Override
    public int executeUpdate() throws SQLException {
        // Like execute(), but through the inherited update path, which returns a count.
        return executeUpdate(sql);
    }

    @Override
    public void clearParameters() throws SQLException {
        // Clearing needs an open statement, just as setting does.
        checkOpen();
        // Empties the whole list, so the next set starts padding from position 1 again.
        parameters.clear();
    }

    /**
     * The SQL type is not used; the stored value is a STRING Value with null text, as for any
     * null.
     */
    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        set(parameterIndex, null);
    }

    /**
     * Same as the two-argument form; the type name is not used either.
     */
    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        set(parameterIndex, null);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        set(parameterIndex, x);
    }

    /**
     * Byte, short, int, long, float and double arrive boxed, so all of them reach the Number
     * branch of set and are stored as NUMBER.
     */
    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        set(parameterIndex, x);
    }

    /**
     * Stored the same way as setString, as a STRING Value.
     */
    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        set(parameterIndex, value);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        set(parameterIndex, x);
    }

    /**
     * The calendar plays no part; the date is written from its own toString.
     */
    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        set(parameterIndex, x);
    }

    /**
     * A Time, with or without a calendar, is stored as STRING text, not as a date or timestamp
     * type.
     */
    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        set(parameterIndex, x);
    }

    /**
     * The instant is written in UTC whatever the calendar, because set uses toInstant.
     */
    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        set(parameterIndex, x);
    }

    /**
     * The target SQL type does not change the result; the value's own class picks its DataType.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        set(parameterIndex, x);
    }

    /**
     * Scale and length are not used either; a BigDecimal keeps every digit it has.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        set(parameterIndex, x);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // The result columns are not described before a run; this and getParameterMetaData throw
        // the standard unsupported exception, named after the method.
        throw new SQLFeatureNotSupportedException("getMetaData");
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        throw new SQLFeatureNotSupportedException("getParameterMetaData");
    }

    @Override
    public void addBatch() throws SQLException {
        // Batches are not supported; each set of values must be run by its own call.
        throw new SQLFeatureNotSupportedException("addBatch");
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        // Binary values are not supported, as raw bytes or as streams.
        throw new SQLFeatureNotSupportedException("setBytes");
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        // All three ASCII stream forms throw, whatever length they are given.
        throw new SQLFeatureNotSupportedException("setAsciiStream");
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("setAsciiStream");
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("setAsciiStream");
    }

    @Override
    @Deprecated
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        // The deprecated Unicode stream form throws as well.
        throw new SQLFeatureNotSupportedException("setUnicodeStream");
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBinaryStream");
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBinaryStream");
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBinaryStream");
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        // Character streams, in both plain and national forms, all throw the same exception.
        throw new SQLFeatureNotSupportedException("setCharacterStream");
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("setCharacterStream");
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("setCharacterStream");
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNCharacterStream");
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNCharacterStream");
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        throw new SQLFeatureNotSupportedException("setRef");
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        // Every BLOB, CLOB and NCLOB setter throws, whether it is passed the object, a stream or a
        // reader.
        throw new SQLFeatureNotSupportedException("setBlob");
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBlob");
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        throw new SQLFeatureNotSupportedException("setBlob");
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        throw new SQLFeatureNotSupportedException("setClob");
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("setClob");
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("setClob");
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNClob");
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNClob");
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throw new SQLFeatureNotSupportedException("setNClob");
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        // Arrays, URLs, refs, row IDs and SQLXML values throw, so only the scalar, text, date and
        // time setters above store anything.
        throw new SQLFeatureNotSupportedException("setArray");
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        throw new SQLFeatureNotSupportedException("setURL");
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException("setRowId");
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        throw new SQLFeatureNotSupportedException("setSQLXML");
    }
}
