package PrileZo;

import java.math.BigInteger;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * The domain parameters of a named Weierstrass curve (by the curve index of EcKeyPair.toCurveIndex),
 * from Bouncy Castle's table of named curves, as big-endian bytes; and the SEC1 point coding.
 * genX/genY repeat the base point, and fieldKind and coordMode the field type and parameter, as
 * EdDsaSigner reads them.
 */
public class CurveParams {
    /** fieldType of a curve over a prime field; 24578 is a binary field. */
    public static final int PRIME_FIELD = 24577;

    public byte[] prime, order, baseX, baseY, genX, genY, curveA, curveB;
    public int fieldType, fieldKind, fieldParam, coordMode, cofactor;
    int index;
    ECCurve curve;

    /** The curve of an index, or null for an unknown index and for the Edwards/Montgomery curves. */
    public static CurveParams forIndex(int index) {
        String name = EcKeyPair.getCurveNameById(EcKeyPair.toCurveId(index));
        X9ECParameters x9 = name.length() == 0 || index < 0 || index == 3 || index == 4 ? null : ECNamedCurveTable.getByName(name);
        if (x9 == null) {
            return null;
        }
        CurveParams params = new CurveParams();
        params.index = index;
        params.curve = x9.getCurve();
        ECPoint g = x9.getG().normalize();
        params.prime = unsigned(params.curve.getField().getCharacteristic());
        params.order = unsigned(x9.getN());
        params.curveA = unsigned(params.curve.getA().toBigInteger());
        params.curveB = unsigned(params.curve.getB().toBigInteger());
        params.baseX = params.genX = unsigned(g.getAffineXCoord().toBigInteger());
        params.baseY = params.genY = unsigned(g.getAffineYCoord().toBigInteger());
        params.fieldType = params.fieldKind = ECAlgorithms.isFpCurve(params.curve) ? PRIME_FIELD : 24578;
        params.cofactor = x9.getH().intValue();
        return params;
    }

    static byte[] unsigned(BigInteger value) {
        byte[] b = value.toByteArray();
        return b[0] == 0 && b.length > 1 ? CipherFactory.dropFirst(b) : b;
    }

    public int getIndex() {
        return index;
    }

    /** Bytes of a field element. */
    public int getFieldLength() {
        return (bitLength() + 7) >>> 3;
    }

    public int bitLength() {
        return bitLength(prime);
    }

    public static int bitLength(byte[] value) {
        return new BigInteger(1, value).bitLength();
    }

    /** Whether the base point lies on the curve. */
    public boolean isConsistent() {
        return curve.createPoint(new BigInteger(1, baseX), new BigInteger(1, baseY)).isValid();
    }

    /** Reads a big-endian field element, reduced modulo p. */
    public static void toField(byte[] value, FixedBigInteger p, FixedBigInteger out) {
        CurveMath.put(new BigInteger(1, value).mod(CurveMath.big(p)), out);
    }

    public static void decodeElement(byte[] value, FixedBigInteger p, FixedBigInteger out) {
        toField(value, p, out);
    }

    /** The SEC1 encoding of a point (04 x y, or 02/03 x when compressed); hybrid is not used. */
    public static byte[] encodeCoords(byte[] x, byte[] y, CurveParams params, boolean compressed, boolean hybrid) {
        return params.curve.createPoint(new BigInteger(1, x), new BigInteger(1, y)).getEncoded(compressed);
    }

    /** Decodes a SEC1 point (checking that it is on the curve) into x[0] and y[0], field-length bytes. */
    public static void decodeCoords(byte[] encoded, int offset, int length, CurveParams params, byte[][] x, byte[][] y) {
        byte[] data = java.util.Arrays.copyOfRange(encoded, offset, offset + length);
        ECPoint point = params.curve.decodePoint(data).normalize();
        x[0] = EcKeyPair.padToLength(unsigned(point.getAffineXCoord().toBigInteger()), params.getFieldLength());
        y[0] = EcKeyPair.padToLength(unsigned(point.getAffineYCoord().toBigInteger()), params.getFieldLength());
    }
}
