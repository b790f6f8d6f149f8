package PrileZo;

/**
 * A reader that runs a query in a query context and gives its rows as pages.
 */
public interface DataReader {
    String getLabel();

    void startQuery(QueryContext context) throws FunctionException;
}
