package PrileZo;

/**
 * Reads the values of a response from the request's result.
 */
public interface ResponseParser {
    void parseResponse(OperationRequest response) throws ProviderException;
}
