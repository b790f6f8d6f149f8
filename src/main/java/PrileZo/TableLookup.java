package PrileZo;

/**
 * Finds the tables and the columns a schema's columns are mapped to.
 */
public interface TableLookup {
    TableInfo findTable(String name) throws Exception;

    ResultRow findColumn(String table, String label) throws Exception;
}
