package PrileZo;

/**
 * The rows of a query, read forward: isRowAvailable moves to the next row and tells whether there
 * is one (isExhausted, for the engine: it reads a row's values after isRowAvailable in
 * FetchMode.DEFAULT looked ahead); getValue reads a column of it.
 */
public interface QueryCursor {
    void setListener(CursorListener listener);

    boolean isExhausted() throws Exception;

    Object getValueAt(int columnId, int rowNumber) throws Exception;

    boolean isRowAvailable(int mode) throws Exception;

    Object getValue(int column) throws Exception;

    Column[] getColumns() throws Exception;

    int getColumnCount();

    /** The rows read so far. */
    int getRowCount() throws Exception;

    boolean isOpen() throws Exception;

    void close() throws Exception;
}
