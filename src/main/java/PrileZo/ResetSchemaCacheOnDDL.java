package PrileZo;

/**
 * The connection property that empties the schema cache after a statement on tables.
 */
public class ResetSchemaCacheOnDDL {
    public static final String ResetSchemaCacheOnDDL = "ResetSchemaCacheOnDDL";
}
