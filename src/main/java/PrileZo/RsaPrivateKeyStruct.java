/*
 * Reads the fields of a DER-encoded RSA private key in the fixed order of the structure, each
 * value kept as the octets readOctetString returns.
 */
package PrileZo;

/** A PKCS#1 RSAPrivateKey: the modulus, the exponents, the primes and the CRT values. */
class RsaPrivateKeyStruct extends DerModel {
    public OctetStringValue modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP,
        primeExponentQ, crtCoefficient;

    @Override
    protected void read(DerReader content) {
        // The leading version number is read and dropped so that the reader sits on the modulus;
        // the eight reads below must keep this order to land in the right fields.
        content.readInt();
        modulus = new OctetStringValue(content.readOctetString());
        publicExponent = new OctetStringValue(content.readOctetString());
        privateExponent = new OctetStringValue(content.readOctetString());
        primeP = new OctetStringValue(content.readOctetString());
        primeQ = new OctetStringValue(content.readOctetString());
        primeExponentP = new OctetStringValue(content.readOctetString());
        primeExponentQ = new OctetStringValue(content.readOctetString());
        crtCoefficient = new OctetStringValue(content.readOctetString());
    }
}
