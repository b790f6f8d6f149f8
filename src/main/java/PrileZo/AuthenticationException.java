package PrileZo;

/** A login that cannot be made as configured. */
public class AuthenticationException extends CoreException {
    public AuthenticationException(String message) {
        super("AuthenticationException", message);
    }
}
