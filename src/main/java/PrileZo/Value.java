package PrileZo;

/**
 * A value computed from a statement's literals: its kind and its object (text for literals, a
 * number for arithmetic results).
 */
public class Value {
    private static final Value NULL = new Value(DataType.NULL, null);
    private final DataType type;
    private final Object object;

    public Value(DataType type, String text) {
        this.type = text == null ? DataType.NULL : type;
        this.object = text;
    }

    /** A value of a java.sql type: text for VARCHAR, a number for the rest. The format is unused. */
    public Value(int sqlType, Object object, Object format) {
        this.type = object == null ? DataType.NULL : sqlType == java.sql.Types.VARCHAR ? DataType.STRING : DataType.NUMBER;
        this.object = object;
    }

    /** The value of the expression over a row: a constant's own, else by the kind of the object. */
    static Value of(Expression e, EvaluationContext context, Frame frame) throws Exception {
        if (e.isConstant()) return e.evaluate();
        Object v = e.evaluate(context, frame);
        return v instanceof Number ? new Value(java.sql.Types.DOUBLE, ((Number) v).doubleValue(), null)
                : new Value(v instanceof Boolean ? DataType.BOOLEAN : DataType.STRING, v == null ? null : v.toString());
    }

    public static Value nullValue() {
        return NULL;
    }

    public DataType getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }

    public boolean isNull() {
        return object == null;
    }

    /** The value as an int; the default when it is not a number. */
    public int toInt(int defaultValue) {
        return object instanceof Number ? ((Number) object).intValue() : Strings.parseInt(asString(null), defaultValue);
    }

    public String asString(String defaultText) {
        if (object == null) return defaultText;
        return object instanceof Double ? Strings.formatDouble((Double) object) : object.toString();
    }
}
