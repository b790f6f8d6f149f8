package PrileZo;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

/** Byte and text helpers shared by the crypto and key-store classes. */
public class CharsetUtils extends Strings {
    /** Decodes text given as bytes; format 8 is hex. */
    public static byte[] decodeHex(int format, byte[] data) {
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

    public static byte[] copyOf(byte[] data) {
        return data == null ? null : data.clone();
    }

    public static byte[] copy(byte[] data) {
        return copyOf(data);
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static String toHex(byte[] data, int offset, int length) {
        return HexFormat.of().formatHex(data, offset, offset + length);
    }

    public static String encodeHex(byte[] data, int offset, int length) {
        return toHex(data, offset, length);
    }

    /** Whether the data is not base64 or PEM text. */
    public static boolean isBinary(byte[] data) {
        for (byte b : data) {
            if (b < 0x20 && b != '\r' && b != '\n' && b != '\t' || b >= 0x7F) return true;
        }
        return false;
    }

    /** Decodes text given as bytes; format 1 is base64 (PEM armour lines are skipped). */
    public static byte[] decode(int format, byte[] data) {
        if (format != 1) return decodeHex(format, data);
        return Base64.getMimeDecoder().decode(new String(data, StandardCharsets.US_ASCII).replaceAll("-----[^-]*-----", ""));
    }

    public static String bytesToString(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    public static String decodeString(byte[] data, String charset) {
        return new String(data, Charset.forName(charset));
    }

    public static String asString(String value) {
        return value == null ? "" : value;
    }

    /** PEM text of DER data under the label ("CERTIFICATE", "PRIVATE KEY"). */
    public static String encodePem(byte[] der, String label) {
        return "-----BEGIN " + label + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
            + "\n-----END " + label + "-----\n";
    }

    public static String toPem(byte[] der, String label) {
        return encodePem(der, label);
    }

    /** A copy of length bytes from the offset on. */
    public static byte[] slice(byte[] data, int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }
}
