package PrileZo;

/**
 * An HTTP call that failed: the status code (or a SOAP fault code) and the server's message.
 */
public class RequestException extends ProviderException {
    public RequestException(String code, String message) {
        super(code, message);
    }
}
