package PrileZo;

/**
 * A literal of a statement: a string, number, boolean, date or NULL, with its text.
 */
public class DateTimeValue extends Expression {
    private final Value value;

    public DateTimeValue(DataType type, String text) {
        this(new Value(type, text));
    }

    public DateTimeValue(Value value) {
        this.value = value;
    }

    /** The constant 1, the default argument of a function. */
    public static DateTimeValue getDefault() {
        return new DateTimeValue(DataType.NUMBER, "1");
    }

    public String getText() {
        return value.asString(null);
    }

    @Override
    public Value evaluate() {
        return value;
    }

    @Override
    public boolean isConstant() {
        return true;
    }
}
