package PrileZo;

import java.sql.Types;

/**
 * A value of a row of the engine: the object a column or an expression gave (text, a Double for
 * numbers, a Boolean) and its java.sql type. Text read for a number or boolean column is taken
 * as that type.
 */
public class ColumnBinding implements FieldValue {
    protected Object value;
    protected int type;

    /** The flag is not used. */
    public ColumnBinding(Object value, DataType type, boolean flag) {
        this.value = typed(value, type);
        this.type = sqlType(this.value);
    }

    public ColumnBinding(Object value, int type) {
        this.value = value;
        this.type = type;
    }

    /** A value of the object the expression gave. */
    public static ColumnBinding of(Object value) {
        return value instanceof ColumnBinding ? (ColumnBinding) value : new ColumnBinding(value, sqlType(value));
    }

    static Object typed(Object value, DataType type) {
        if (!(value instanceof String) || type == null) return value;
        try {
            if (type == DataType.NUMBER) return Double.valueOf((String) value);
        } catch (NumberFormatException e) {
            return value;
        }
        return type == DataType.BOOLEAN ? Boolean.valueOf((String) value) : value;
    }

    static int sqlType(Object value) {
        return value instanceof Number ? Types.DOUBLE : value instanceof Boolean ? Types.BOOLEAN : value == null ? Types.NULL : Types.VARCHAR;
    }

    /** The text of a value: numbers without a trailing ".0". */
    static String text(Object value) {
        if (value instanceof Double || value instanceof Float) return Strings.formatDouble(((Number) value).doubleValue());
        return value == null ? null : value.toString();
    }

    @Override
    public Object getValue() {
        return value;
    }

    /** The value held, whatever getValue of a subclass gives. */
    @Override
    public Object getObject() {
        return value;
    }

    @Override
    public boolean isNull() {
        return value == null;
    }

    /** The object a value of a row holds. */
    static Object objectOf(ValueExpression v) {
        return v instanceof SqlValue ? ((SqlValue) v).getObject() : v == null ? null : v.getValue();
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ColumnBinding && java.util.Objects.equals(value, ((ColumnBinding) other).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return text(value);
    }
}
