package PrileZo;

/**
 * A connection as the operations see it: its properties and its tables.
 */
public interface DataConnection {
    String getProperty(String name);

    String getCatalog();

    String getSchema();

    /** The tables named name (all when name is null) of the catalog and schema. */
    TableInfo[] getTables(String catalog, String schema, String name) throws QueryException;
}
