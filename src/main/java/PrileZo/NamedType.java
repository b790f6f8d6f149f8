package PrileZo;

/**
 * A type named after a column: a result column of it takes that column's value.
 */
public class NamedType implements ExpressionType {
    private final String typeName;

    public NamedType(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    @Override
    public TypedValue getTypedValue() {
        return new TypedValue(null, java.sql.Types.NULL);
    }
}
