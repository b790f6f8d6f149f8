package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of rows read ahead: rows of the page buffer's columns, up to its capacity.
 */
public class Page {
    private final int width;
    private final int capacity;
    private final List<String[]> rows = new ArrayList<String[]>();

    Page(int width, int capacity) {
        this.width = width;
        this.capacity = capacity;
    }

    public void startRow() {
        rows.add(new String[width]);
    }

    /** Sets the value of the column (from 0) in the row last started. */
    public void set(int column, String value) throws FunctionException {
        if (column >= width) throw new FunctionException("QueryBulk", "A row has more values than the header has columns.");
        rows.get(rows.size() - 1)[column] = value;
    }

    public boolean isFull() {
        return rows.size() >= capacity;
    }

    public int getRowCount() {
        return rows.size();
    }

    List<String[]> getRows() {
        return rows;
    }
}
