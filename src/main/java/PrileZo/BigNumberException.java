package PrileZo;

/** An error of FixedBigInteger: a number past its 768 words, or a division by zero. */
public class BigNumberException extends CryptoException {
    public BigNumberException(String message) {
        super(message);
    }
}
