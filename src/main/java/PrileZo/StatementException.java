package PrileZo;

/**
 * A statement that cannot be run as written (a wrong statement kind or clause).
 */
public class StatementException extends QueryException {
    public StatementException(String message) {
        super(message);
    }
}
