package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a Salesforce object in describe order, found by index or by name (without regard
 * to case).
 */
public class ColumnSet {
    protected final String entityName;
    protected final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

    public ColumnSet(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void add(ColumnInfo column) {
        columns.add(column);
    }

    public int getCount() {
        return columns.size();
    }

    public String getColumnName(int index) {
        return columns.get(index).getName();
    }

    public ColumnInfo getColumn(int index) {
        return columns.get(index);
    }

    public List<ColumnInfo> getColumns() {
        return columns;
    }

    /** The index of the column named name (or else alias); -1 when there is none. */
    public int indexOf(String name, String alias) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getName().equalsIgnoreCase(name)) return i;
        }
        for (int i = 0; alias != null && i < columns.size(); i++) {
            if (columns.get(i).getName().equalsIgnoreCase(alias)) return i;
        }
        return -1;
    }

    public int getColumnIndex(String name, String alias) {
        return indexOf(name, alias);
    }

    /** The column named name (or else alias); null when there is none. */
    public ColumnInfo findColumn(String name, String alias) {
        int i = indexOf(name, alias);
        return i < 0 ? null : columns.get(i);
    }

    /** The column named name; an error when there is none. */
    public ColumnInfo getColumn(String name) throws QueryException {
        ColumnInfo c = findColumn(name, null);
        if (c == null) throw new QueryException("", "The column [" + name + "] does not exist in [" + entityName + "].");
        return c;
    }

    /** The quoted flag is not used: names compare without regard to case. */
    public boolean hasColumn(String name, boolean quoted) {
        return indexOf(name, null) >= 0;
    }
}
