/*
 * Turns each operand into a Double through number() and then applies the operation. A null on
 * either side makes the result a DoubleValue that holds null.
 */
package PrileZo;

import java.sql.Types;

/**
 * Arithmetic of the aggregates' values: in doubles, NULL when a side is NULL (or for a division
 * by zero).
 */
public final class ValueArithmetic {
    /** The numeric java.sql types, as codes. */
    public enum NumericType {
        INTEGER(Types.INTEGER), SHORT(Types.SMALLINT), BYTE(Types.TINYINT), DECIMAL(Types.DECIMAL), DOUBLE(Types.DOUBLE), FLOAT(Types.FLOAT),
        LONG(Types.BIGINT);

        private final int code;

        NumericType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private ValueArithmetic() {
    }

    private static Double number(SqlValue v) {
        Object o = v == null ? null : v.getObject();
        // A null SqlValue, or one whose object is null, gives null. Other non-numbers are parsed
        // from their text with NaN as the fallback rather than null.
        return o instanceof Number ? ((Number) o).doubleValue() : o == null ? null : Strings.parseDouble(o.toString(), Double.NaN);
    }

    public static SqlValue add(SqlValue a, SqlValue b, Scope context) {
        Double x = number(a);
        Double y = number(b);
        return new DoubleValue(x == null || y == null ? null : x + y);
    }

    public static SqlValue subtract(SqlValue a, SqlValue b, Scope context) {
        Double x = number(a);
        Double y = number(b);
        return new DoubleValue(x == null || y == null ? null : x - y);
    }

    public static SqlValue divide(SqlValue a, long n) {
        Double x = number(a);
        // Divides by an integer count in double arithmetic, so a total of 7 over n = 2 gives 3.5.
        // An n of 0 gives null instead of an infinity.
        return new DoubleValue(x == null || n == 0 ? null : x / n);
    }
}
