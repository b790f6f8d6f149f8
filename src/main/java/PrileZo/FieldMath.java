package PrileZo;

/**
 * CurveMath under the names EcKeyPair uses ("25519" is the prime-field kind, "448" the binary
 * one), with the comparisons and the curve equation check.
 */
public class FieldMath extends CurveMath {
    public static void scalarMul25519(FixedBigInteger gx, FixedBigInteger gy, FixedBigInteger p, FixedBigInteger a,
            FixedBigInteger k, int mode, FixedBigInteger outX, FixedBigInteger outY) {
        ladderPrime(gx, gy, p, a, k, mode, outX, outY);
    }

    public static void scalarMul448(FixedBigInteger gx, FixedBigInteger gy, FixedBigInteger a, FixedBigInteger b,
            FixedBigInteger p, FixedBigInteger k, int mode, FixedBigInteger outX, FixedBigInteger outY) {
        ladderOther(gx, gy, a, b, p, k, mode, outX, outY);
    }

    /** -1, 0 or 1 as x is below, equal to or above y. */
    public static int compare25519(FixedBigInteger x, FixedBigInteger y, FixedBigInteger p) {
        return big(x).compareTo(big(y));
    }

    public static int compare448(FixedBigInteger x, FixedBigInteger y, FixedBigInteger p) {
        throw new EcException("Unsupported field");
    }

    /** Whether y^2 = x^3 + ax + b modulo p. */
    public static boolean isOnCurve25519(FixedBigInteger x, FixedBigInteger y, FixedBigInteger a, FixedBigInteger b,
            FixedBigInteger p, int mode) {
        java.math.BigInteger px = big(x), prime = big(p);
        return big(y).pow(2).subtract(px.pow(3)).subtract(big(a).multiply(px)).subtract(big(b)).mod(prime).signum() == 0;
    }

    public static boolean isOnCurve448(FixedBigInteger x, FixedBigInteger y, FixedBigInteger a, FixedBigInteger b,
            FixedBigInteger p, int mode) {
        throw new EcException("Unsupported field");
    }
}
