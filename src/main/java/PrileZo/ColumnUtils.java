package PrileZo;

import java.util.Set;

/**
 * Helpers of the join cursors over columns: the qualifier a table's columns go by, and whether
 * an operator reads any of some columns.
 */
public final class ColumnUtils {
    private ColumnUtils() {
    }

    /** The alias of the table. */
    public static String getQualifier(TableInfo table) {
        return table.getAlias();
    }

    /** The operator when it reads one of the columns; null otherwise. */
    public static FilterOperator findDependency(FilterOperator operator, Set<ColumnRef> columns, Scope query) {
        for (ColumnRef ref : operator.getColumnRefs()) {
            if (columns.contains(ref)) return operator;
        }
        return null;
    }
}
