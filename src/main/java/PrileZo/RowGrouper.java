package PrileZo;

/**
 * Groups a block of a joined table's rows by key, and gives those a joined row's key seeks.
 */
public interface RowGrouper {
    void addRow(Row row) throws Exception;

    void seek(Row row) throws Exception;

    Row nextRow();

    void reset();

    int count();
}
