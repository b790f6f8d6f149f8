package PrileZo;

/**
 * The rows of a joined table that share a key, with the key's cells: read in turn after rewind.
 */
public interface RowGroup {
    int size();

    Cell cellAt(int index);

    void rewind();

    Row advance();

    void append(Row row);

    void clear();
}
