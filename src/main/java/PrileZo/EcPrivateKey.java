package PrileZo;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/** An EC private key: the scalar s on the curve of the spec (the public point is not kept). */
class EcPrivateKey implements ECPrivateKey {
    private final BigInteger s;
    private final ECParameterSpec spec;

    EcPrivateKey(BigInteger s, BigInteger x, BigInteger y, ECParameterSpec spec, String oid) {
        this.s = s;
        this.spec = spec;
    }

    public BigInteger getS() {
        return s;
    }

    public ECParameterSpec getParams() {
        return spec;
    }

    public String getAlgorithm() {
        return "EC";
    }

    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
