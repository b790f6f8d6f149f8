package PrileZo;

/**
 * A value as the aggregates read it: its object and its java.sql type code.
 */
public interface SqlValue extends ValueExpression {
    default Object getObject() {
        return getValue();
    }

    default int getSqlType() {
        return getType();
    }

    default int getTypeCode() {
        return getType();
    }
}
