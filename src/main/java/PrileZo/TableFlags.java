package PrileZo;

/**
 * What a table is to the join cursors: local tables (temporary, named with '#') are read whole,
 * not in blocks.
 */
public final class TableFlags {
    private TableFlags() {
    }

    public static boolean isLocal(TableInfo table) {
        return table instanceof TableAlias && ((TableAlias) table).isTemporary();
    }
}
