package PrileZo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

/** Byte and text helpers shared by the crypto and key-store classes. */
public class CharsetUtils {
    /** Decodes text given as bytes; format 8 is hex. */
    public static byte[] encode(int format, byte[] data) {
        if (format != 8) throw new CryptoException(101, "Unsupported encoding " + format);
        return HexFormat.of().parseHex(new String(data, StandardCharsets.US_ASCII));
    }

    /** The text one byte a character (ISO-8859-1), as TextBuffer keeps it. */
    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static byte[] copyBytes(byte[] data) {
        return data.clone();
    }

    public static boolean equalBytes(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** A length below 256 as one octet. */
    public static byte[] encodeLength(int length) {
        return new byte[] {(byte) length};
    }

    /** Four bytes, big-endian, as an int. */
    public static int toInt(byte[] b) {
        return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** A copy of length bytes from the offset on. */
    public static byte[] slice(byte[] data, int offset, int length) {
        return java.util.Arrays.copyOfRange(data, offset, offset + length);
    }
}
