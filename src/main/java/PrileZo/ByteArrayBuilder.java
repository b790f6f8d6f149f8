package PrileZo;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A growing byte array: bytes are appended, then read back whole, from an index, or one by one.
 */
class ByteArrayBuilder extends ByteArrayOutputStream {

    public ByteArrayBuilder() {
    }

    public ByteArrayBuilder(int capacity) {
        super(capacity);
    }

    public void append(byte[] data, int offset, int length) {
        write(data, offset, length);
    }

    /** A copy of the bytes appended so far. */
    public byte[] getBytes() {
        return toByteArray();
    }

    public byte[] toArray() {
        return toByteArray();
    }

    /** A copy of the bytes from the index on. */
    public byte[] getBytesFrom(int index) {
        return Arrays.copyOfRange(buf, index, count);
    }

    public byte byteAt(int index) {
        return buf[index];
    }

    public void clear() {
        reset();
    }
}
