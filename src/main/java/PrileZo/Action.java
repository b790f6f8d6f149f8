package PrileZo;

/**
 * A procedure's operation: it reads the inputs of its context and gives its rows through
 * setOutput and commitRow. The scripts run it as one of their operations.
 */
public interface Action extends RequestOperation {
    void execute(ExecutionContext context) throws FunctionException;

    @Override
    default void execute(StatementContext context) throws QueryException {
        try {
            execute((ExecutionContext) context);
        } catch (FunctionException e) {
            throw QueryException.of(e);
        }
    }
}
