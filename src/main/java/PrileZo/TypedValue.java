/*
 * Pairs a raw object with a java.sql type code. getKind maps the code onto a ValueKind, while each
 * getter ignores the code, converts the raw object itself, and returns the caller's default when
 * the object is null.
 */
package PrileZo;

import java.sql.Types;

/**
 * A raw value with its java.sql type, read as the kind the type gives it.
 */
public class TypedValue {
    private final Object raw;
    private final int sqlType;

    public TypedValue(Object raw, int sqlType) {
        this.raw = raw;
        this.sqlType = sqlType;
    }

    public Object getRaw() {
        return raw;
    }

    public int getSqlType() {
        return sqlType;
    }

    public ValueKind getKind() {
        // The NULL kind needs both a null object and Types.NULL, so a null object typed
        // Types.INTEGER still reports NUMBER.
        if (raw == null && sqlType == Types.NULL) return ValueKind.NULL;
        switch (sqlType) {
            case Types.BOOLEAN: case Types.BIT: return ValueKind.BOOLEAN;
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP: return ValueKind.DATETIME;
            case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT: case Types.TINYINT: case Types.DOUBLE: case Types.FLOAT:
            case Types.DECIMAL: case Types.NUMERIC: return ValueKind.NUMBER;
            default: return ValueKind.STRING;
        }
    }

    public String getString(String defaultValue) {
        return raw == null ? defaultValue : ColumnBinding.text(raw);
    }

    public boolean getBoolean(boolean defaultValue) {
        return raw == null ? defaultValue : Strings.parseBoolean(raw.toString(), defaultValue);
    }

    public Object getDateTime(DateTime defaultValue) throws QueryException {
        return raw == null ? defaultValue : DateTime.parse(raw.toString());
    }

    public Object getNumber(Double defaultValue) {
        // A Number is handed back as it is, so an Integer stays an Integer. Any other object is
        // parsed from its text, with the default as the fallback.
        return raw instanceof Number ? raw : raw == null ? defaultValue : Strings.parseDouble(raw.toString(), defaultValue);
    }
}
