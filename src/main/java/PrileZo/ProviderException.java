package PrileZo;

/**
 * An error of an operation that talks to Salesforce, with the code the operation gives it.
 */
public class ProviderException extends FunctionException {
    public ProviderException(String code, String message) {
        super(code, message);
    }

    public ProviderException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
