package PrileZo;

/**
 * Runs the table-valued functions the driver has itself: the settings list them
 * (getTableFunctions); there are none.
 */
public class TableFunctionExecutor {
    private final String[] functions;

    public TableFunctionExecutor(ConnectionSettings settings, String[] functions) {
        this.functions = functions;
    }

    public static boolean isTableFunction(TableInfo table) {
        return false;
    }

    public QueryCursor open(QueryRequest request, ParameterList params, int rowLimit) throws QueryException {
        throw new QueryException("", "The table-valued function " + request.getQuery().getTableName() + " is not one of the driver's ("
                + functions.length + ").");
    }
}
