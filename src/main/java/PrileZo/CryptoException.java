package PrileZo;

/**
 * An error of the crypto library (ciphers, digests, keys and signatures), with a numeric code.
 * Unchecked like KeyStoreException, which it extends.
 */
public class CryptoException extends KeyStoreException {
    public CryptoException(int code, String message) {
        super(code, message);
    }

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(CipherException error) {
        super(error, error.getCode(), error.getMessage());
    }

    /** The message of an error, or its class name when it has none. */
    public static String messageOf(Exception error) {
        return describe(error);
    }

    /** The code of a coded error (KeyStoreException or CipherException), else 0. */
    public static int codeOf(Exception error) {
        if (error instanceof KeyStoreException) return ((KeyStoreException) error).getCode();
        return error instanceof CipherException ? ((CipherException) error).getCode() : 0;
    }
}
