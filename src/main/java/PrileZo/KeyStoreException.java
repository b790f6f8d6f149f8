package PrileZo;

/**
 * An error of the driver's security, crypto and stream pieces, with a numeric code (0 when none).
 * Unchecked: the pieces throw it from methods that declare nothing.
 */
public class KeyStoreException extends RuntimeException {
    private final int code;

    public KeyStoreException(String message) {
        this(null, 0, message);
    }

    public KeyStoreException(int code, String message) {
        this(null, code, message);
    }

    public KeyStoreException(Throwable cause) {
        this(cause, 0, describe(cause));
    }

    public KeyStoreException(Throwable cause, String message) {
        this(cause, 0, message);
    }

    public KeyStoreException(Throwable cause, int code, String message) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The message of an error, or its class name when it has none. */
    public static String describe(Throwable error) {
        if (error == null) return "";
        String message = error.getMessage();
        return message == null || message.length() == 0 ? error.getClass().getName() : message;
    }
}
