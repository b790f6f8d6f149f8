package PrileZo;

/**
 * A checked failure of CipherEngine, with a code (2001: the cipher text or its tag does not check).
 */
public class CipherException extends Exception {
    private final int code;

    public CipherException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
