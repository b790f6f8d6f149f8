package PrileZo;

/**
 * Checks on the names of tables and columns: a name given twice, and functions whose calls are
 * passed through (none).
 */
public final class AliasValidator {
    private AliasValidator() {
    }

    /** The name is given twice among the columns of the table. */
    public static void check(String name, TableInfo table) throws QueryException {
        throw new QueryException("", "The column name " + name + " is given more than once for " + table.getName() + ".");
    }

    public static boolean isPassthrough(TableInfo table) {
        return false;
    }
}
