package PrileZo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer that is also read and written as text, one character a byte (ISO-8859-1),
 * so binary data survives a round trip through text().
 */
public class TextBuffer {
    private byte[] data = new byte[0];

    public void set(byte[] value) {
        data = value == null ? new byte[0] : value.clone();
    }

    public void set(byte[] value, int length) {
        data = Arrays.copyOf(value, length);
    }

    public void set(String value) {
        data = value == null ? new byte[0] : value.getBytes(StandardCharsets.ISO_8859_1);
    }

    public byte[] bytes() {
        return data.clone();
    }

    public String text() {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    public int length() {
        return data.length;
    }

    public void clear() {
        data = new byte[0];
    }

    public void copyFrom(TextBuffer other) {
        data = other.data.clone();
    }

    public void append(byte value) {
        data = Arrays.copyOf(data, data.length + 1);
        data[data.length - 1] = value;
    }

    public void append(String value) {
        set(text() + value);
    }

    /** Appends C printf-style text: the length modifiers (%ld, %lld) are taken as plain %d. */
    public void appendFormat(String format, Object[] args) {
        append(String.format(format.replace("%ll", "%").replace("%l", "%"), args));
    }

    public void replace(String target, String replacement) {
        set(text().replace(target, replacement));
    }

    public void toUpperCase() {
        set(text().toUpperCase());
    }

    public void toLowerCase() {
        set(text().toLowerCase());
    }

    public int indexOf(String value) {
        return text().indexOf(value);
    }

    public char charAt(int index) {
        return (char) (data[index] & 0xFF);
    }

    /** Sets the length, cutting or padding with zero bytes. */
    public void resize(int length) {
        data = Arrays.copyOf(data, length);
    }

    /** Whether this buffer holds exactly the first length bytes of value. */
    public boolean bytesEqual(byte[] value, int length) {
        return length == data.length && Arrays.equals(data, 0, length, value, 0, length);
    }

    public boolean textEquals(String value) {
        return text().equals(value);
    }

    public boolean equalsIgnoreCase(String value) {
        return text().equalsIgnoreCase(value);
    }
}
