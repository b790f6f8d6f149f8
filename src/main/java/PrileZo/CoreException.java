package PrileZo;

/**
 * An error of the driver's core pieces (login, parsing): a code and a message.
 */
public class CoreException extends Exception {
    private final String code;

    public CoreException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
