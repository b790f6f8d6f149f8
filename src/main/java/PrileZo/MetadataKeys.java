package PrileZo;

/**
 * The keys the metadata caches keep a table's metadata under.
 */
class MetadataKeys {
    /** catalog.schema.table, without regard to case; a missing part is empty. */
    static String tableKey(String catalog, String schema, String table) {
        return ((catalog == null ? "" : catalog) + "." + (schema == null ? "" : schema) + "." + table).toLowerCase();
    }
}
