package PrileZo;

/**
 * The flags of how a statement runs (its "behavior" object).
 */
public final class Behaviors {
    /** Only the columns are asked for, no rows. */
    public static final int SCHEMA_ONLY = 2;

    private Behaviors() {
    }

    public static boolean isSchemaOnly(Integer behavior) {
        return behavior != null && (behavior & SCHEMA_ONLY) != 0;
    }
}
