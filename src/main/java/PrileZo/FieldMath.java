package PrileZo;

/**
 * CurveMath's scalar multiplication on a curve over a prime field or a binary field (which is not
 * supported), with the comparisons and the curve equation check.
 */
public class FieldMath extends CurveMath {
    public static void scalarMulPrime(FixedBigInteger gx, FixedBigInteger gy, FixedBigInteger p, FixedBigInteger a,
            FixedBigInteger k, int mode, FixedBigInteger outX, FixedBigInteger outY) {
        ladderPrime(gx, gy, p, a, k, mode, outX, outY);
    }

    public static void scalarMulBinary(FixedBigInteger gx, FixedBigInteger gy, FixedBigInteger a, FixedBigInteger b,
            FixedBigInteger p, FixedBigInteger k, int mode, FixedBigInteger outX, FixedBigInteger outY) {
        ladderBinary(gx, gy, a, b, p, k, mode, outX, outY);
    }

    /** -1, 0 or 1 as x is below, equal to or above y. */
    public static int comparePrime(FixedBigInteger x, FixedBigInteger y, FixedBigInteger p) {
        return big(x).compareTo(big(y));
    }

    public static int compareBinary(FixedBigInteger x, FixedBigInteger y, FixedBigInteger p) {
        throw new EcException("Unsupported field");
    }

    /** Whether y^2 = x^3 + ax + b modulo p. */
    public static boolean isOnCurvePrime(FixedBigInteger x, FixedBigInteger y, FixedBigInteger a, FixedBigInteger b,
            FixedBigInteger p, int mode) {
        java.math.BigInteger px = big(x), prime = big(p);
        return big(y).pow(2).subtract(px.pow(3)).subtract(big(a).multiply(px)).subtract(big(b)).mod(prime).signum() == 0;
    }

    public static boolean isOnCurveBinary(FixedBigInteger x, FixedBigInteger y, FixedBigInteger a, FixedBigInteger b,
            FixedBigInteger p, int mode) {
        throw new EcException("Unsupported field");
    }
}
