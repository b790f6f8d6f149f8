package PrileZo;

/** A point of an Edwards curve, in affine coordinates. */
public class EdPoint {
    public java.math.BigInteger x = java.math.BigInteger.ZERO, y = java.math.BigInteger.ONE;
}
