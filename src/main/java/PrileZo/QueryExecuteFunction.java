/*
 * Takes the ChangeStatement held in the executor's "query" variable and runs it over a
 * DatabaseConnection wrapping the context's connection; failures reach the caller as
 * FunctionException.
 */
package PrileZo;

/**
 * Runs the statement of the variable "query" on the connection.
 */
public class QueryExecuteFunction implements Executable {
    @Override
    public void execute(FunctionExecutor executor) throws FunctionException {
        ChangeStatement statement = ((StatementValue) executor.getVariable("query")).getStatement();
        try {
            statement.execute(new DatabaseConnection(executor.getContext().getConnection()), 0);
        } catch (FunctionException e) {
            // A FunctionException is rethrown as it is, so its code is kept; any other exception
            // is wrapped with an empty code.
            throw e;
        } catch (Exception e) {
            throw new FunctionException("", Strings.getMessage(e), e);
        }
    }

    @Override
    public String getLabel() {
        return "QueryExecute";
    }
}
