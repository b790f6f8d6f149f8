package PrileZo;

/**
 * Tables the engine makes itself from arguments: the driver has none.
 */
public final class VirtualTables {
    private VirtualTables() {
    }

    public static boolean isVirtual(TableInfo table) {
        return false;
    }

    public static QueryCursor open(Object arguments) throws QueryException {
        throw new QueryException("", "There are no virtual tables.");
    }
}
