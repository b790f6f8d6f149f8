/*
 * Implements curve arithmetic with plain BigInteger modular formulas. Edwards points are added
 * with the affine addition law and multiplied by left-to-right double-and-add. Points are encoded
 * as little-endian y, with the parity of x in the top bit. X25519 and X448 run a Montgomery ladder
 * on projective x and z. The two Curve constants are built once and their base points filled in by
 * the static block; public methods then write each result into the caller's point object through
 * point().
 */
package PrileZo;

import java.math.BigInteger;

/**
 * The Edwards-curve operations of Ed25519 and Ed448 (RFC 8032) and the X25519/X448 functions
 * (RFC 7748), on BigInteger: points in affine coordinates, scalars as little-endian bytes (Ed25519)
 * or 14 little-endian 32-bit limbs (Ed448), reduced modulo the group order L where named.
 */
public class EdFieldOps {
    /** A twisted Edwards curve a x^2 + y^2 = 1 + d x^2 y^2 with its base point and group order. */
    static final class Curve {
        /**
         * p is the field prime and order the group order L. size is the byte length of an encoded
         * point: 32 for Ed25519, 57 for Ed448.
         */
        final BigInteger p, a, d, order;
        final int size;
        /**
         * Left null by the constructor and set by the static block, because fromY needs the
         * finished curve to derive the base point.
         */
        EdPoint base;

        Curve(BigInteger p, long a, BigInteger d, BigInteger order, int size) {
            this.p = p;
            this.a = BigInteger.valueOf(a);
            // d is kept reduced into [0, p), so a negative constant such as -39081 for Ed448
            // becomes p - 39081.
            this.d = d.mod(p);
            this.order = order;
            this.size = size;
        }
    }

    private static final BigInteger P25519 = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger P448 = BigInteger.ONE.shiftLeft(448).subtract(BigInteger.ONE.shiftLeft(224)).subtract(BigInteger.ONE);
    static final Curve ED25519 = new Curve(P25519, -1,
        BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P25519)),
        BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493")), 32);
    static final Curve ED448 = new Curve(P448, 1, BigInteger.valueOf(-39081),
        BigInteger.ONE.shiftLeft(446).subtract(new BigInteger("13818066809895115352007386748515426880336692474882178609894547503885")), 57);

    static {
        // The Ed25519 base point has y = 4/5 mod p and even x (sign 0).
        ED25519.base = fromY(ED25519, BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P25519)).mod(P25519), 0);
        ED448.base = fromY(ED448, new BigInteger(
            "298819210078481492676017930443930673437544040154080242095928241372331506189835876003536878655418784733982303233503462500531545062832660"), 0);
    }

    /**
     * Reverses the bytes into big-endian order and reads them as unsigned. For example {0x01,
     * 0x02} gives 0x0201 = 513.
     */
    static BigInteger le(byte[] b, int offset, int length) {
        byte[] be = new byte[length];
        for (int i = 0; i < length; i++) be[i] = b[offset + length - 1 - i];
        return new BigInteger(1, be);
    }

    /**
     * Writes the low length bytes of a non-negative value, least significant first. Higher bytes
     * are dropped and a shorter value pads with zeros.
     */
    static void putLe(BigInteger value, byte[] out, int offset, int length) {
        for (int i = 0; i < length; i++) out[offset + i] = value.shiftRight(8 * i).byteValue();
    }

    /**
     * Limb 0 is least significant. Masking with 0xFFFFFFFFL reads each int as unsigned, so a limb
     * of -1 adds 2^32 - 1.
     */
    static BigInteger limbs(int[] limbs) {
        BigInteger value = BigInteger.ZERO;
        for (int i = limbs.length - 1; i >= 0; i--) value = value.shiftLeft(32).or(BigInteger.valueOf(limbs[i] & 0xFFFFFFFFL));
        return value;
    }

    /**
     * Each limb takes the low 32 bits of its slice; bits beyond limbs.length * 32 are dropped.
     */
    static void putLimbs(BigInteger value, int[] limbs) {
        for (int i = 0; i < limbs.length; i++) limbs[i] = value.shiftRight(32 * i).intValue();
    }

    /**
     * Overwrites the coordinates without reducing them, so callers pass values already in [0, p).
     */
    private static EdPoint point(EdPoint into, BigInteger x, BigInteger y) {
        into.x = x;
        into.y = y;
        return into;
    }

    /**
     * Uses x3 = (x1 y2 + y1 x2) / (1 + t) and y3 = (y1 y2 - a x1 x2) / (1 - t), with t = d x1 x2
     * y1 y2. The same formula doubles when p1 equals p2. modInverse throws ArithmeticException if
     * a denominator is zero mod p.
     */
    static EdPoint add(Curve c, EdPoint p1, EdPoint p2) {
        BigInteger xx = p1.x.multiply(p2.x), yy = p1.y.multiply(p2.y);
        BigInteger t = c.d.multiply(xx).multiply(yy).mod(c.p);
        BigInteger x = p1.x.multiply(p2.y).add(p1.y.multiply(p2.x)).multiply(BigInteger.ONE.add(t).modInverse(c.p));
        BigInteger y = yy.subtract(c.a.multiply(xx)).multiply(BigInteger.ONE.subtract(t).mod(c.p).modInverse(c.p));
        return point(new EdPoint(), x.mod(c.p), y.mod(c.p));
    }

    /**
     * Double-and-add from the top bit of k, starting at the identity (0, 1). For k = 5 (binary
     * 101) the steps give P, 2P, then 4P + P = 5P; k = 0 returns the identity.
     */
    static EdPoint multiply(Curve c, BigInteger k, EdPoint p) {
        EdPoint result = point(new EdPoint(), BigInteger.ZERO, BigInteger.ONE);
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = add(c, result, result);
            if (k.testBit(i)) result = add(c, result, p);
        }
        return result;
    }

    /** The point with this y and the sign of x, or null when there is none. */
    static EdPoint fromY(Curve c, BigInteger y, int sign) {
        // A y at or above p is refused, so each point has exactly one accepted encoding.
        if (y.compareTo(c.p) >= 0) return null;
        BigInteger yy = y.multiply(y);
        // Solving the curve equation for x gives x^2 = u = (y^2 - 1) / (d y^2 - a).
        BigInteger u = yy.subtract(BigInteger.ONE).multiply(c.d.multiply(yy).subtract(c.a).modInverse(c.p)).mod(c.p);
        BigInteger x;
        // Bit 1 of p set means p = 3 mod 4 (Ed448), where u^((p+1)/4) is a root whenever one
        // exists. Otherwise p = 5 mod 8 (Ed25519), and the candidate u^((p+3)/8) may need
        // multiplying by 2^((p-1)/4), a square root of -1.
        if (c.p.testBit(1)) {
            x = u.modPow(c.p.add(BigInteger.ONE).shiftRight(2), c.p);
        } else {
            x = u.modPow(c.p.add(BigInteger.valueOf(3)).shiftRight(3), c.p);
            if (!x.multiply(x).subtract(u).mod(c.p).equals(BigInteger.ZERO)) {
                x = x.multiply(BigInteger.TWO.modPow(c.p.subtract(BigInteger.ONE).shiftRight(2), c.p)).mod(c.p);
            }
        }
        // A failed check means u has no square root, and x = 0 cannot carry sign 1, so both cases
        // give null.
        if (!x.multiply(x).subtract(u).mod(c.p).equals(BigInteger.ZERO) || (x.signum() == 0 && sign == 1)) return null;
        // Of x and p - x, keeps the root whose low bit matches sign.
        return point(new EdPoint(), x.testBit(0) == (sign == 1) ? x : c.p.subtract(x), y);
    }

    /**
     * The top bit of the last byte is always free, because y < p fits below it, so it carries the
     * parity of x.
     */
    static void encode(Curve c, byte[] out, EdPoint p) {
        putLe(p.y, out, 0, c.size);
        if (p.x.testBit(0)) out[c.size - 1] |= (byte) 0x80;
    }

    static boolean decode(Curve c, EdPoint into, byte[] encoded) {
        // Takes the parity bit, then clears it so the remaining bits read as y.
        int sign = (encoded[c.size - 1] >> 7) & 1;
        EdPoint p = fromY(c, le(encoded, 0, c.size).clearBit(8 * c.size - 1), sign);
        if (p != null) point(into, p.x, p.y);
        return p != null;
    }

    // ---- Ed25519 ----

    /** A = [k]B, with k the first 32 bytes. */
    public static void scalarMulBase(EdPoint a, byte[] k) {
        // k is read as a 32-byte little-endian integer, with no clamping or reduction here.
        EdPoint p = multiply(ED25519, le(k, 0, 32), ED25519.base);
        point(a, p.x, p.y);
    }

    public static void encodePoint(byte[] out, EdPoint a) {
        encode(ED25519, out, a);
    }

    public static void encodeScratch(byte[] out, EdScratch r) {
        encode(ED25519, out, r);
    }

    public static boolean decodePointValid(EdPoint a, byte[] encoded) {
        return decode(ED25519, a, encoded);
    }

    /** Reduces a 64-byte hash modulo L into its first 32 bytes, clearing the rest. */
    public static void reduceHash(byte[] hash) {
        // The whole array is reduced, whatever its length. Zeroing before writing leaves bytes 32
        // onward at 0.
        BigInteger value = le(hash, 0, hash.length).mod(ED25519.order);
        java.util.Arrays.fill(hash, (byte) 0);
        putLe(value, hash, 0, 32);
    }

    /** out[offset..offset+32] = (r + k s) mod L, each taken from its first 32 bytes. */
    public static void mulAddScalars(byte[] out, int offset, byte[] k, byte[] s, byte[] r) {
        putLe(le(r, 0, 32).add(le(k, 0, 32).multiply(le(s, 0, 32))).mod(ED25519.order), out, offset, 32);
    }

    /** R = [s]B - [k]A. */
    public static void doubleScalarMul(EdScratch r, byte[] k, EdPoint a, byte[] s) {
        // Negating an Edwards point negates x, -(x, y) = (p - x, y), so R = [s]B + [k](-A).
        EdPoint minusA = point(new EdPoint(), ED25519.p.subtract(a.x).mod(ED25519.p), a.y);
        EdPoint p = add(ED25519, multiply(ED25519, le(s, 0, 32), ED25519.base), multiply(ED25519, le(k, 0, 32), minusA));
        point(r, p.x, p.y);
    }

    /** X25519(k, u) into out (32 bytes). */
    public static void x25519Scalar(byte[] k, byte[] u, byte[] out) {
        byte[] scalar = java.util.Arrays.copyOf(k, 32);
        // Clamping: clearing the low three bits makes the scalar a multiple of 8, and the last
        // byte gets bit 255 cleared and bit 254 set. Only the copy is changed, never the caller's
        // k.
        scalar[0] &= (byte) 248;
        scalar[31] = (byte) ((scalar[31] & 127) | 64);
        // The top bit of u is masked off, and the ladder walks bits 254 down to 0.
        ladder(le(scalar, 0, 32), le(u, 0, 32).clearBit(255), 255, 121665, P25519, out, 32);
    }

    /** X448(k, u) into out (56 bytes). */
    public static void x448Scalar(byte[] k, byte[] u, byte[] out) {
        byte[] scalar = java.util.Arrays.copyOf(k, 56);
        // X448 clamping clears the two low bits and sets bit 447; u is used unmasked.
        scalar[0] &= (byte) 252;
        scalar[55] |= (byte) 128;
        ladder(le(scalar, 0, 56), le(u, 0, 56), 448, 39081, P448, out, 56);
    }

    /**
     * Montgomery ladder on projective pairs (x2:z2) and (x3:z3), whose difference is u. A swap
     * happens only when the current bit differs from the previous one, and any pending swap is
     * applied after the loop.
     */
    private static void ladder(BigInteger k, BigInteger u, int bits, long a24, BigInteger p, byte[] out, int size) {
        BigInteger x1 = u.mod(p), x2 = BigInteger.ONE, z2 = BigInteger.ZERO, x3 = x1, z3 = BigInteger.ONE, t;
        boolean swap = false;
        for (int i = bits - 1; i >= 0; i--) {
            boolean bit = k.testBit(i);
            if (swap ^ bit) {
                t = x2; x2 = x3; x3 = t;
                t = z2; z2 = z3; z3 = t;
            }
            swap = bit;
            BigInteger a = x2.add(z2), aa = a.multiply(a).mod(p), b = x2.subtract(z2), bb = b.multiply(b).mod(p);
            BigInteger e = aa.subtract(bb), c = x3.add(z3), d = x3.subtract(z3);
            BigInteger da = d.multiply(a).mod(p), cb = c.multiply(b).mod(p);
            // Differential addition updates (x3:z3), while doubling updates (x2:z2) using a24.
            x3 = da.add(cb).pow(2).mod(p);
            z3 = x1.multiply(da.subtract(cb).pow(2)).mod(p);
            x2 = aa.multiply(bb).mod(p);
            z2 = e.multiply(aa.add(BigInteger.valueOf(a24).multiply(e))).mod(p);
        }
        if (swap) {
            x2 = x3;
            z2 = z3;
        }
        // Divides by z2 through Fermat's inverse z2^(p-2). If z2 is 0 this gives 0, so the output
        // is all zeros.
        putLe(x2.multiply(z2.modPow(p.subtract(BigInteger.TWO), p)).mod(p), out, 0, size);
    }

    // ---- Ed448 ----

    /** Reads 56 little-endian bytes into limbs; 1 when the value is below L, else 0. */
    public static int decodeLimbs(int[] limbs, byte[] data) {
        // The limbs always receive the value as read, even when it is not below L; only the return
        // value flags it.
        BigInteger value = le(data, 0, 56);
        putLimbs(value, limbs);
        return value.compareTo(ED448.order) < 0 ? 1 : 0;
    }

    /** Reads length little-endian bytes, reduced modulo L, into limbs. */
    public static void loadBytes(int[] limbs, byte[] data, int length) {
        // The value is reduced before storing, so a length above 56 bytes still fits the limbs.
        putLimbs(le(data, 0, length).mod(ED448.order), limbs);
    }

    /** r = (r - sign k a) mod L; sign -1 gives r + k a. */
    public static void subtractLimbs(int[] r, int rLength, int[] k, int kLength, int[] a, int aLength, int sign) {
        // Multiplying by sign -1 turns the subtraction into addition. mod brings a negative
        // difference back into [0, L).
        putLimbs(limbs(r).subtract(BigInteger.valueOf(sign).multiply(limbs(k)).multiply(limbs(a))).mod(ED448.order), r);
    }

    public static void storeLimbs(byte[] out, int[] limbs, int length) {
        // Writes the limbs' combined value as length little-endian bytes.
        putLe(limbs(limbs), out, 0, length);
    }

    /** A = [k]B. */
    public static void scalarMulBase448(Field448 a, int[] k) {
        EdPoint p = multiply(ED448, limbs(k), ED448.base);
        point(a, p.x, p.y);
    }

    public static void storeField448(byte[] out, Field448 a) {
        encode(ED448, out, a);
    }

    /** Decodes the point in the first 57 bytes; false when they hold none. */
    public static boolean parseField448(Field448 a, byte[] encoded) {
        return decode(ED448, a, encoded);
    }

    /** R = [s]B, with the low bits of s. */
    public static void scalarMulBaseBits(FieldElement r, int[] s, int bits) {
        // Masks s to its low bits first. For bits = 3 and s = 13 (binary 1101), the scalar used is
        // 5 (binary 101).
        EdPoint p = multiply(ED448, limbs(s).and(BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE)), ED448.base);
        point(r, p.x, p.y);
    }

    public static void copyFromField448(FieldElement x, Field448 a) {
        point(x, a.x, a.y);
    }

    /** x = [k]x. */
    public static void scalarMulElement(FieldElement x, int[] k) {
        // Multiplies the point already in x and writes the result back into the same object.
        EdPoint p = multiply(ED448, limbs(k), x);
        point(x, p.x, p.y);
    }

    /** t = A. */
    public static void copyElement(FieldTemp t, FieldElement a) {
        point(t, a.x, a.y);
    }

    /** x = x + t. */
    public static void addElement(FieldElement x, FieldTemp t) {
        EdPoint p = add(ED448, x, t);
        point(x, p.x, p.y);
    }

    /** Brings the coordinates into [0, p); they are kept there already. */
    public static void reduceField(FieldElement x) {
        point(x, x.x.mod(P448), x.y.mod(P448));
    }

    public static boolean fieldEquals(FieldElement a, FieldElement b) {
        // Coordinates are compared exactly, so equal points compare equal only when both hold
        // reduced coordinates.
        return a.x.equals(b.x) && a.y.equals(b.y);
    }
}
