package PrileZo;

/**
 * Takes each row a JsonStreamReader reads; the row is the context's current row (getRow).
 */
public interface RowHandler {
    void readRow(ExecutionContext context) throws FunctionException;

    String getLabel();
}
