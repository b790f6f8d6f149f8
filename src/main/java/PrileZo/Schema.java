package PrileZo;

/**
 * The schema of a table as a resolver builds it.
 */
public class Schema {
    private final TableSchema table;

    public Schema(TableSchema table) {
        this.table = table;
    }

    public TableSchema getTable() {
        return table;
    }
}
