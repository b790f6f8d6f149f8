package PrileZo;

/** Error helpers of the crypto library. */
public class ErrorUtils {
    /** The message of an error, or its class name when it has none. */
    public static String getMessage(Exception error) {
        return KeyStoreException.describe(error);
    }
}
