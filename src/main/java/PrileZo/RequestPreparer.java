package PrileZo;

/**
 * Takes each row an operation gives: the operation that asked for the rows, or where the rows go.
 */
public interface RequestPreparer {
    void prepareRequest(ServiceRequest request) throws QueryException;
}
