package PrileZo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A byte queue: bytes are appended at the end and consumed from the front. */
public class ByteQueue {
    private byte[] data = new byte[0];

    public void clear() {
        data = new byte[0];
    }

    public void append(byte[] value, int length) {
        int old = data.length;
        data = Arrays.copyOf(data, old + length);
        System.arraycopy(value, 0, data, old, length);
    }

    public void append(byte[] value) {
        append(value, value.length);
    }

    /** Appends text one byte a character (ISO-8859-1), as TextBuffer keeps it. */
    public void append(String value) {
        append(value.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void write(byte[] value, int length) {
        append(value, length);
    }

    public int length() {
        return data.length;
    }

    public byte[] toBytes() {
        return data.clone();
    }

    /** Drops the first count bytes. */
    public void consume(int count) {
        data = Arrays.copyOfRange(data, count, data.length);
    }
}
