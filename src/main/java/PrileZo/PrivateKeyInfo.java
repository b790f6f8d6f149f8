/*
 * Reads and rebuilds a PKCS#8 key: read takes version, algorithm and key octets in order, then
 * scans trailing elements; encode wraps the same fields in a SEQUENCE.
 */
package PrileZo;

/**
 * A PKCS#8 PrivateKeyInfo (OneAsymmetricKey): version, algorithm, the private key, and the [1]
 * public key element when present.
 */
class PrivateKeyInfo extends DerModel {
    public IntField version = new IntField();
    public AlgorithmId algorithm = new AlgorithmId();
    public OctetStringValue privateKey = new OctetStringValue();
    public byte[] publicKey;

    @Override
    protected void read(DerReader content) {
        version.value = content.readInt();
        algorithm.read(content.readElement());
        privateKey.value = content.readOctetString();
        while (content.hasMore()) {
            int tag = content.peekTag();
            byte[] element = content.readRaw();
            // Only a [1] element, primitive or constructed, is kept; other trailing elements are
            // read past and lost on encode.
            if (tag == 0x81 || tag == 0xA1) publicKey = element;
        }
    }

    public byte[] encode() {
        DerReader out = new DerReader();
        // toByteArray gives the minimal two's-complement form, e.g. version 1 becomes the single
        // byte 0x01.
        out.writeTagged(java.math.BigInteger.valueOf(version.value).toByteArray(), 2);
        out.writeRaw(algorithm.encode());
        out.writeTagged(privateKey.value, 4);
        if (publicKey != null) out.writeRaw(publicKey);
        DerReader sequence = new DerReader();
        sequence.writeTagged(out.toByteArray(), 0x30);
        return sequence.toByteArray();
    }
}
