package PrileZo;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/** An EC private key: the scalar s on the curve of the spec, with the public point when known. */
class EcPrivateKey implements ECPrivateKey {
    private final BigInteger s;
    final BigInteger x, y;
    private final ECParameterSpec spec;
    final String oid;

    EcPrivateKey(BigInteger s, BigInteger x, BigInteger y, ECParameterSpec spec, String oid) {
        this.s = s;
        this.x = x;
        this.y = y;
        this.spec = spec;
        this.oid = oid;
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
