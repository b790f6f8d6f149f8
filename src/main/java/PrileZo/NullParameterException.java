package PrileZo;

/** A required argument that was null; the message names it. */
public class NullParameterException extends CryptoException {
    public NullParameterException(String parameter) {
        super("Parameter is null: " + parameter);
    }
}
