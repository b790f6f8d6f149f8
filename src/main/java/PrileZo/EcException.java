package PrileZo;

/** An error of the elliptic-curve key and point code. */
public class EcException extends CryptoException {
    public EcException(String message) {
        super(message);
    }
}
