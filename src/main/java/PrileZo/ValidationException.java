package PrileZo;

/**
 * A value or input that fails a check before anything is sent to Salesforce.
 */
public class ValidationException extends QueryException {
    public ValidationException(String message) {
        super(message);
    }
}
