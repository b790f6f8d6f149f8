package PrileZo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * What the engine's operators run in for one SELECT: where each table's columns are in the
 * joined row (by the table's alias and the column's label), the connection's settings and the
 * join pushdown settings. A table of a join pushed as one query gives the columns of the tables
 * it joins through their relationship paths.
 */
public class Scope extends ReportContext {
    private final ConnectionSettings settings;
    private final JoinInfo joinInfo;
    private final Hashtable<String, Integer> slots = new Hashtable<String, Integer>();
    private final List<Column> columns = new ArrayList<Column>();
    /** Alias of a table -> the alias of the table read with it and the path from that table to it. */
    private final Hashtable<String, String[]> paths = new Hashtable<String, String[]>();

    public Scope(DatabaseConnection database, QueryRequest request, Restrictions restrictions, JoinInfo joinInfo) {
        super(database, request, restrictions);
        this.settings = new ConnectionSettings(database.getConnection());
        this.joinInfo = joinInfo;
    }

    /** The rows a data cursor reads at a time: all of them. */
    public int getFetchSize() {
        return 0;
    }

    public ConnectionSettings getSettings() {
        return settings;
    }

    public JoinInfo getJoinInfo() {
        return joinInfo;
    }

    public Strings getFormatter(boolean unused) {
        return new Strings();
    }

    /** The columns of the table whose alias is the qualifier come at the offset of the joined row. */
    void register(String qualifier, Column[] tableColumns, int offset) {
        for (int i = 0; i < tableColumns.length; i++) {
            Column c = ColumnMetadataImpl.derive(offset + i, tableColumns[i].getTableName(), qualifier, tableColumns[i].getColumnName(),
                    tableColumns[i].getLabel(), tableColumns[i]);
            while (columns.size() <= offset + i) columns.add(null);
            columns.set(offset + i, c);
            slots.putIfAbsent((qualifier + "::" + c.getLabel()).toLowerCase(), offset + i);
        }
    }

    /** The table of the alias is read through the table of another alias, along the path. */
    void mapAlias(String alias, String readThrough, String path) {
        paths.put(alias.toLowerCase(), new String[] { readThrough, path });
    }

    /** The position of the referenced column in the joined row. */
    public int indexOf(FieldExpression field) throws QueryException {
        String name = field.getColumnName();
        Integer slot = null;
        if (field.getTable() != null) {
            String[] path = paths.get(field.getTable().getAlias().toLowerCase());
            String alias = path == null ? field.getTable().getAlias() : path[0];
            slot = slots.get((alias + "::" + Strings.concatPath(path == null ? null : path[1], name)).toLowerCase());
        } else {
            for (String key : slots.keySet()) {
                if (key.endsWith("::" + name.toLowerCase())) {
                    if (slot != null) throw new QueryException("", "The column " + name + " is ambiguous.");
                    slot = slots.get(key);
                }
            }
        }
        if (slot == null) throw new QueryException("", "There is no column " + name + ".");
        return slot;
    }

    public Column getColumn(int slot) {
        return columns.get(slot);
    }
}
