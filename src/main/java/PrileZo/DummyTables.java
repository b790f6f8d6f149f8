package PrileZo;

/**
 * The dummy table a query without a table reads: the driver's SQL always names a table, so
 * there is none.
 */
public final class DummyTables {
    private DummyTables() {
    }

    public static boolean isDummy(TableInfo table) {
        return table.getName() == null;
    }

    public static QueryCursor dummyCursor() throws QueryException {
        throw new QueryException("", "A query needs a table.");
    }
}
