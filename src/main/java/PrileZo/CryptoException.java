package PrileZo;

/**
 * An error of the crypto pieces, with a numeric code. Unchecked, as the crypto files throw it
 * from methods that declare nothing.
 */
public class CryptoException extends RuntimeException {
    private final int code;

    public CryptoException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
