/*
 * Converts FixedBigInteger operands to BigInteger, runs affine double-and-add over the prime
 * field, and writes the result back into the output FixedBigIntegers. Internally a null BigInteger
 * pair is the point at infinity. point() and the private put() translate between that null and the
 * length-0 form of the outputs, so chained calls keep infinity intact.
 */
package PrileZo;

import java.math.BigInteger;

/**
 * Point arithmetic on a Weierstrass curve y^2 = x^3 + ax + b over a prime field, on
 * FixedBigInteger values (affine coordinates, BigInteger inside; the coordinate mode is not used).
 * A result at infinity is given with length 0. Binary fields are not supported.
 */
public class CurveMath {
    /**
     * Word 0 is the least significant and lands at the end of the big-endian buffer. For example,
     * words {1, 2} with length 2 give bytes 00000002 00000001, which is 2*2^32 + 1. The sign comes
     * only from the positive flag.
     */
    static BigInteger big(FixedBigInteger x) {
        byte[] b = new byte[4 * x.length];
        for (int i = 0; i < x.length; i++) {
            int w = x.words[i];
            int at = b.length - 4 * i - 4;
            b[at] = (byte) (w >>> 24);
            b[at + 1] = (byte) (w >>> 16);
            b[at + 2] = (byte) (w >>> 8);
            b[at + 3] = (byte) w;
        }
        BigInteger value = new BigInteger(1, b);
        return x.positive ? value : value.negate();
    }

    /**
     * Stores the magnitude and sets the sign separately; zero counts as positive.
     */
    static void put(BigInteger value, FixedBigInteger out) {
        FixedBigInteger.fromBytes(value.abs().toByteArray(), out);
        out.positive = value.signum() >= 0;
    }

    /**
     * Infinity is written as zeroed values with length 0, which point() reads back as null.
     */
    private static void put(BigInteger[] point, FixedBigInteger outX, FixedBigInteger outY) {
        if (point == null) {
            FixedBigInteger.setZero(outX);
            FixedBigInteger.setZero(outY);
            outX.length = outY.length = 0;
        } else {
            put(point[0], outX);
            put(point[1], outY);
        }
    }

    private static BigInteger[] point(FixedBigInteger x, FixedBigInteger y) {
        return x.length == 0 ? null : new BigInteger[] {big(x), big(y)};
    }

    /**
     * A null point is the identity. Equal x with y1 + y2 ≡ 0 (mod p) are inverse points, or a
     * doubled point with y = 0, so the sum is infinity. Otherwise the slope is (3x^2 + a) / 2y
     * when doubling and (y2 - y1) / (x2 - x1) when adding.
     */
    static BigInteger[] add(BigInteger[] p1, BigInteger[] p2, BigInteger a, BigInteger p) {
        if (p1 == null) return p2;
        if (p2 == null) return p1;
        BigInteger lambda;
        if (p1[0].equals(p2[0])) {
            if (p1[1].add(p2[1]).mod(p).signum() == 0) return null;
            lambda = p1[0].pow(2).multiply(BigInteger.valueOf(3)).add(a).multiply(p1[1].shiftLeft(1).modInverse(p));
        } else {
            lambda = p2[1].subtract(p1[1]).multiply(p2[0].subtract(p1[0]).modInverse(p));
        }
        lambda = lambda.mod(p);
        BigInteger x = lambda.pow(2).subtract(p1[0]).subtract(p2[0]).mod(p);
        return new BigInteger[] {x, lambda.multiply(p1[0].subtract(x)).subtract(p1[1]).mod(p)};
    }

    /**
     * Left-to-right double-and-add from the top bit; k = 0 has bitLength 0 and yields infinity.
     * For k = 5 (binary 101): bit 2 gives P, bit 1 gives 2P, bit 0 gives 4P + P = 5P.
     */
    static BigInteger[] multiply(BigInteger[] point, BigInteger k, BigInteger a, BigInteger p) {
        BigInteger[] result = null;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = add(result, result, a, p);
            if (k.testBit(i)) result = add(result, point, a, p);
        }
        return result;
    }

    /** (outX, outY) = k (gx, gy) over the prime field p. */
    public static void ladderPrime(FixedBigInteger gx, FixedBigInteger gy, FixedBigInteger p, FixedBigInteger a,
            FixedBigInteger k, int mode, FixedBigInteger outX, FixedBigInteger outY) {
        put(multiply(point(gx, gy), big(k), big(a), big(p)), outX, outY);
    }

    /** (outX, outY) = (x1, y1) + (x2, y2) over the prime field p. */
    public static void combinePrime(FixedBigInteger x1, FixedBigInteger y1, FixedBigInteger x2, FixedBigInteger y2,
            FixedBigInteger p, FixedBigInteger a, int mode, FixedBigInteger outX, FixedBigInteger outY) {
        put(add(point(x1, y1), point(x2, y2), big(a), big(p)), outX, outY);
    }

    public static void ladderBinary(FixedBigInteger gx, FixedBigInteger gy, FixedBigInteger a, FixedBigInteger b,
            FixedBigInteger p, FixedBigInteger k, int mode, FixedBigInteger outX, FixedBigInteger outY) {
        throw new EcException("Unsupported field");
    }

    public static void combineBinary(FixedBigInteger x1, FixedBigInteger y1, FixedBigInteger x2, FixedBigInteger y2,
            FixedBigInteger a, FixedBigInteger p, int mode, FixedBigInteger outX, FixedBigInteger outY) {
        throw new EcException("Unsupported field");
    }

    /** The value as length big-endian bytes (longer when it does not fit). */
    public static byte[] toBytes(FixedBigInteger x, int length) {
        // Only the magnitude is written; the sign flag is dropped.
        return EcKeyPair.padToLength(CurveParams.unsigned(big(x).abs()), length);
    }
}
