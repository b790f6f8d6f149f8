package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows read ahead of the statement (by a bulk reader), with their column names and the position
 * up to which they were given out.
 */
public class QueryPageBuffer {
    private String[] columns;
    private final List<String[]> rows = new ArrayList<String[]>();
    private int position;

    public boolean hasColumns() {
        return columns != null;
    }

    /** Sets the names of the columns from the offset on. */
    public void setColumns(int offset, String[] names) {
        String[] all = new String[offset + names.length];
        if (columns != null) System.arraycopy(columns, 0, all, 0, Math.min(offset, columns.length));
        System.arraycopy(names, 0, all, offset, names.length);
        columns = all;
    }

    public String[] getColumns() {
        return columns;
    }

    public List<String[]> getRows() {
        return rows;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
