package PrileZo;

import java.math.BigInteger;

/**
 * CurveParams as EcKeyData names them (p, gx, gy), found by index or by the curve's values: the
 * constructor looks the values up among the named curves (compared as numbers) and takes that
 * curve's index, or -1.
 */
class CurveDefinition extends CurveParams {
    public byte[] p, gx, gy;

    private CurveDefinition(CurveParams params) {
        copyFrom(params);
    }

    public CurveDefinition(byte[] p, byte[] a, byte[] b, byte[] gx, byte[] gy, byte[] order, byte[] seed) {
        for (int id = 0; id <= 24; id++) {
            CurveParams named = forIndex(EcKeyPair.toCurveIndex(id));
            if (named != null && same(named.prime, p) && same(named.curveA, a) && same(named.curveB, b)
                    && same(named.baseX, gx) && same(named.baseY, gy) && same(named.order, order)) {
                copyFrom(named);
                return;
            }
        }
        index = -1;
    }

    private static boolean same(byte[] a, byte[] b) {
        return b != null && new BigInteger(1, a).equals(new BigInteger(1, b));
    }

    private void copyFrom(CurveParams params) {
        p = prime = params.prime;
        gx = baseX = genX = params.baseX;
        gy = baseY = genY = params.baseY;
        curveA = params.curveA;
        curveB = params.curveB;
        order = params.order;
        cofactor = params.cofactor;
        fieldType = fieldKind = params.fieldType;
        index = params.getIndex();
        curve = params.curve;
    }

    public static CurveDefinition find(int index) {
        CurveParams params = forIndex(index);
        return params == null ? null : new CurveDefinition(params);
    }

    public int getCurveIndex() {
        return getIndex();
    }
}
