package PrileZo;

/**
 * A DER element that decodes itself from a buffer and encodes itself to a DerOutputStream: decode
 * reads the tag and length at an offset and hands the content to decodeContent, which reads its
 * fields and ends with finishDecode; decoded tells whether the element was there and whole.
 */
abstract class Asn1Element {
    public int tag;
    public boolean decoded;
    /** The offset where the content of the element being decoded ends. */
    protected int end;

    /** Decodes the element at start; returns the offset after it, or start when it is not there. */
    public int decode(byte[] buffer, int start) {
        decoded = false;
        if (start >= buffer.length || (buffer[start] & 0xFF) != tag) return start;
        int[] header = DerReader.header(buffer, start);
        end = header[1] + header[2];
        return decodeContent(buffer, header[1]);
    }

    protected abstract int decodeContent(byte[] buffer, int start);

    /** Marks the element decoded when its content ends at offset; returns the offset after it. */
    protected int finishDecode(byte[] buffer, int offset) {
        decoded = offset == end;
        return decoded ? end : offset;
    }

    public abstract void encode(DerOutputStream out) throws KeyStoreException;
}
