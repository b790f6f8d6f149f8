/*
 * Holds a public EC point and its curve parameters behind the JDK ECPublicKey interface, built
 * from affine x and y; both values are fixed at construction.
 */
package PrileZo;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/** An EC public key: the point on the curve of the spec. */
class EcPublicKey implements ECPublicKey {
    private final ECPoint w;
    private final ECParameterSpec spec;

    EcPublicKey(BigInteger x, BigInteger y, ECParameterSpec spec, String oid) {
        this.w = new ECPoint(x, y);
        this.spec = spec;
    }

    public ECPoint getW() {
        return w;
    }

    public ECParameterSpec getParams() {
        return spec;
    }

    public String getAlgorithm() {
        return "EC";
    }

    /**
     * With no format, getEncoded also returns null, so this key has no encoded form to export.
     */
    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
