package PrileZo;

/**
 * An error raised while a statement, operation or function runs: a code (may be empty) and a
 * message. It is a CoreException, so the coded errors of ErrorFactory fit both kinds of caller.
 */
public class FunctionException extends CoreException {

    public FunctionException(String code, String message) {
        super(code, message);
    }

    public FunctionException(String code, String message, Throwable cause) {
        super(code, message);
        initCause(cause);
    }
}
