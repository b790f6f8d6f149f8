package PrileZo;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Reads and writes DER. A reader walks the elements inside one content (readX takes the next one,
 * getElement(i) looks at the i-th without moving); a writer (new DerReader()) collects tagged
 * elements for toByteArray.
 */
public class DerReader {
    private final byte[] data;
    private int position;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public DerReader(byte[] content) {
        this.data = content;
    }

    public DerReader() {
        this(new byte[0]);
    }

    /** The tag, content start and content length of the element at offset. */
    static int[] header(byte[] b, int offset) {
        if (b == null || offset + 2 > b.length) throw new KeyStoreException(270, "Malformed DER data.");
        int length = b[offset + 1] & 0xFF, start = offset + 2;
        if (length > 0x80 && length <= 0x84) {
            int count = length & 0x7F;
            length = 0;
            for (int i = 0; i < count && start < b.length; i++) length = (length << 8) | (b[start++] & 0xFF);
        } else if (length >= 0x80) {
            throw new KeyStoreException(270, "Malformed DER data.");
        }
        if (length < 0 || start + length > b.length) throw new KeyStoreException(270, "Malformed DER data.");
        return new int[] {b[offset] & 0xFF, start, length};
    }

    /** The whole element (tag, length and content) at offset. */
    static byte[] element(byte[] b, int offset) {
        int[] h = header(b, offset);
        return Arrays.copyOfRange(b, offset, h[1] + h[2]);
    }

    /**
     * Whether the bytes are one DER SEQUENCE of whole elements and nothing more (what a PKCS#12
     * payload decrypts to; bytes decrypted with the wrong key seldom are).
     */
    public static boolean isWellFormed(byte[] b) {
        try {
            int[] h = header(b, 0);
            int at = h[1];
            int end = h[1] + h[2];
            while (at < end) {
                int[] element = header(b, at);
                at = element[1] + element[2];
            }
            return h[0] == 0x30 && at == end && end == b.length;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The tag of the next element, or -1 at the end. */
    public int peekTag() {
        return position < data.length ? data[position] & 0xFF : -1;
    }

    public boolean hasMore() {
        return position < data.length;
    }

    /** The next element, whole. */
    public byte[] readRaw() {
        byte[] element = element(data, position);
        position += element.length;
        return element;
    }

    /** A reader over the next element's content. */
    public DerReader readElement() {
        int[] h = header(data, position);
        position = h[1] + h[2];
        return new DerReader(Arrays.copyOfRange(data, h[1], h[1] + h[2]));
    }

    /** A reader over the content of the index-th element, leaving the position where it is. */
    public DerReader getElement(int index) {
        int at = 0;
        for (int i = 0; i < index; i++) at += element(data, at).length;
        int[] h = header(data, at);
        return new DerReader(Arrays.copyOfRange(data, h[1], h[1] + h[2]));
    }

    public byte[] content() {
        return data;
    }

    public byte[] readOctetString() {
        return readElement().data;
    }

    public int readInt() {
        return new BigInteger(readElement().data).intValue();
    }

    public String readOid() {
        byte[] b = readElement().data;
        StringBuilder oid = new StringBuilder();
        long value = 0;
        for (int i = 0; i < b.length; i++) {
            value = (value << 7) | (b[i] & 0x7F);
            if ((b[i] & 0x80) == 0) {
                if (oid.length() == 0) oid.append(Math.min(value / 40, 2)).append('.').append(value - 40 * Math.min(value / 40, 2));
                else oid.append('.').append(value);
                value = 0;
            }
        }
        return oid.toString();
    }

    /** Writes an element with this tag around the content. */
    public void writeTagged(byte[] content, int tag) {
        out.write(tag);
        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            byte[] l = BigInteger.valueOf(length).toByteArray();
            int skip = l[0] == 0 ? 1 : 0;
            out.write(0x80 | (l.length - skip));
            out.write(l, skip, l.length - skip);
        }
        out.write(content, 0, length);
    }

    public void writeOid(String oid) {
        String[] arcs = oid.split("\\.");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 1; i < arcs.length; i++) {
            long value = i == 1 ? 40 * Long.parseLong(arcs[0]) + Long.parseLong(arcs[1]) : Long.parseLong(arcs[i]);
            int shift = 63 - Long.numberOfLeadingZeros(Math.max(value, 1));
            for (int s = shift / 7 * 7; s > 0; s -= 7) b.write((int) (0x80 | (value >>> s) & 0x7F));
            b.write((int) (value & 0x7F));
        }
        writeTagged(b.toByteArray(), 6);
    }

    public void writeRaw(byte[] element) {
        out.write(element, 0, element.length);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
