package PrileZo;

import java.util.List;

/**
 * Makes the columns of a result from the attributes reported for them: each named by its
 * ColumnName, of the table, typed by its DataTypeName. The session and the second value are
 * not used.
 */
public class ColumnFetcher {
    public ColumnFetcher(Session session, Object unused) {
    }

    public Column[] fetchColumns(String table, List<ColumnAttributes> attributes, boolean unused) {
        Column[] columns = new Column[attributes.size()];
        for (int i = 0; i < columns.length; i++) {
            ColumnInfo c = new ColumnInfo(attributes.get(i).getAttribute("ColumnName"), table);
            c.setDataTypeName(attributes.get(i).getAttribute("DataTypeName"));
            columns[i] = c;
        }
        return columns;
    }
}
