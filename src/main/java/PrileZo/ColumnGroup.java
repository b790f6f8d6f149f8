package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of one table, found by name or by label (without regard to case).
 */
public class ColumnGroup {
    private final List<Column> columns = new ArrayList<Column>();

    public void addColumn(Column column) {
        columns.add(column);
    }

    /** The index of the column of the name, or else of the label; -1 when there is none. */
    public int indexOf(String name, String label) {
        for (int i = 0; i < columns.size(); i++) {
            if (name != null ? name.equalsIgnoreCase(columns.get(i).getColumnName()) : label.equalsIgnoreCase(columns.get(i).getLabel())) return i;
        }
        return -1;
    }

    public Object getItem(int index) {
        return columns.get(index);
    }

    public boolean hasNoColumns() {
        return columns.isEmpty();
    }

    public int getColumnCount() {
        return columns.size();
    }

    public boolean isSelected(int index) {
        return columns.get(index).isSelected();
    }

    public String getLabel(int index) {
        return columns.get(index).getLabel();
    }

    public String getTableName(int index) {
        return columns.get(index).getTableName();
    }

    public String getColumnName(int index) {
        return columns.get(index).getColumnName();
    }
}
