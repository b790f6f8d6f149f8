package PrileZo;

/** A structure of the PKCS#12 and PKCS#8 formats, read from its DER encoding. */
abstract class DerModel {
    /** Reads the structure from its whole encoding (tag, length and content). */
    public void decode(byte[] encoded) {
        read(new DerReader(encoded).readElement());
    }

    /** Reads the structure from a reader over its content. */
    protected abstract void read(DerReader content);
}
