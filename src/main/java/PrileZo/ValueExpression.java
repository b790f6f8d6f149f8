package PrileZo;

/**
 * A value held in a row of the engine: its object, java.sql type and scale, and how it compares
 * with another value (numbers as numbers, dates as dates, text without regard to case).
 */
public interface ValueExpression extends EvalResult {
    Object getValue();

    default void setValue(Object value) {
        throw new UnsupportedOperationException("The value cannot be changed.");
    }

    default boolean isNull() {
        return getValue() == null;
    }

    default int getType() {
        return ColumnBinding.sqlType(getValue());
    }

    default int getScale() {
        return 0;
    }

    /** Compares the values: NULL first. */
    default int compareValue(ValueExpression other, ResolveContext context) {
        return EvaluationContext.compareObjects(getValue(), other == null ? null : other.getValue());
    }
}
