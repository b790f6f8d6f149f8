/*
 * Reads several query slices one after another through a single cursor, opening the next slice on
 * the connection only when the current one runs dry. open must be called once before any other
 * method, since current stays null until then; each later slice is opened from isRowAvailable.
 */
package PrileZo;

import java.util.List;

/**
 * The rows of several slices of a query united: each slice is opened in turn and read to its
 * end; the columns are those of the first.
 */
public class SlicedQueryExecutor implements QueryCursor {
    private final List<AbstractRowSource> slices;
    private final DatabaseConnection executor;
    private final int rowLimit;
    /**
     * Index of the next slice to open; once it reaches the size of the list, no slices remain.
     */
    private int next;
    private QueryCursor current;
    private int rowCount;

    /** The context, source and flag are not used. */
    public SlicedQueryExecutor(List<AbstractRowSource> slices, DatabaseConnection executor, ExecutionContext context, int rowLimit,
            SourceContext source, boolean forced) {
        this.slices = slices;
        this.executor = executor;
        this.rowLimit = rowLimit;
    }

    public void open() throws Exception {
        current = executor.open((SelectQuery) slices.get(next++), null, rowLimit);
    }

    @Override
    public boolean isRowAvailable(int mode) throws Exception {
        // A dry slice is replaced only outside DEFAULT mode: with three slices and the first
        // empty, a non-default call closes it and opens the second, while a DEFAULT call just
        // returns false.
        while (!current.isRowAvailable(mode)) {
            if (mode == FetchMode.DEFAULT || next >= slices.size()) return false;
            current.close();
            open();
        }
        // Only non-default fetches count toward getRowCount.
        if (mode != FetchMode.DEFAULT) rowCount++;
        return true;
    }

    @Override
    public boolean isExhausted() throws Exception {
        return isRowAvailable(0);
    }

    @Override
    public void setListener(CursorListener listener) {
    }

    @Override
    public Object getValueAt(int column, int rowNumber) throws Exception {
        return getValue(column);
    }

    @Override
    public Object getValue(int column) throws Exception {
        return current.getValue(column);
    }

    /**
     * Column metadata comes from whichever slice is current.
     */
    @Override
    public Column[] getColumns() throws Exception {
        return current.getColumns();
    }

    @Override
    public int getColumnCount() {
        return current.getColumnCount();
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public boolean isOpen() throws Exception {
        return current.isOpen();
    }

    @Override
    public void close() throws Exception {
        current.close();
    }
}
