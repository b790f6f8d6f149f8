package PrileZo;

/**
 * A literal of a statement: a string, number, boolean, date or NULL, with its text.
 */
public class Literal extends Expression {
    private final Value value;

    public Literal(DataType type, String text) {
        this(new Value(type, text));
    }

    public Literal(Value value) {
        this.value = value;
    }

    /** The constant 1, the default argument of a function. */
    public static Literal getDefault() {
        return new Literal(DataType.NUMBER, "1");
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
