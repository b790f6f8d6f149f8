package PrileZo;

/**
 * The type of the expression a result column stands for: its value with its kind (or a named
 * type, NamedType, whose column gives the value).
 */
public interface ExpressionType {
    TypedValue getTypedValue();
}
