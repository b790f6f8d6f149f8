package PrileZo;

/** An AlgorithmIdentifier: the algorithm's OID and its parameters (null when absent). */
class AlgorithmId {
    public OidField oid = new OidField();
    public AlgorithmParams parameters;

    void read(DerReader content) {
        oid.value = content.readOid();
        if (content.hasMore()) parameters = AlgorithmParams.of(content.readRaw());
    }

    /** The SEQUENCE; RSA keys without parameters get the NULL that their identifier carries. */
    byte[] encode() {
        DerReader out = new DerReader();
        out.writeOid(oid.value);
        if (parameters != null) out.writeRaw(parameters.getEncoded());
        else if (oid.value.equals("1.2.840.113549.1.1.1")) out.writeTagged(new byte[0], 5);
        DerReader sequence = new DerReader();
        sequence.writeTagged(out.toByteArray(), 0x30);
        return sequence.toByteArray();
    }
}
