/*
 * Makes new arrays holding the same Column objects; a null array gives null.
 */
package PrileZo;

import java.util.Arrays;

/**
 * Copies of column arrays.
 */
public final class ColumnArrays {
    private ColumnArrays() {
    }

    public static Column[] copyOf(Column[] columns) {
        // Elements are shared, so a change to one column shows in both arrays.
        return columns == null ? null : Arrays.copyOf(columns, columns.length);
    }
}
