package PrileZo;

/**
 * Checks on the types of result columns.
 */
public final class TypeChecks {
    private TypeChecks() {
    }

    /** A type named after a column. */
    public static boolean isDefined(ExpressionType type) {
        return type instanceof NamedType;
    }
}
