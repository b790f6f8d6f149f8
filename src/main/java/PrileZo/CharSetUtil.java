package PrileZo;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Byte and charset helpers of the zip component: text to bytes in a named or the platform
 * charset, hex text, and byte arrays cut or padded to a length. The string helpers come from
 * Strings.
 */
public class CharSetUtil extends Strings {
    public static byte[] toDefaultBytes(String s) {
        return s.getBytes(Charset.defaultCharset());
    }

    /** The text in the platform's charset, as a console shows it. */
    public static byte[] toBytes(String s) {
        return toDefaultBytes(s);
    }

    public static byte[] toBytes(String s, String encoding) throws KeyStoreException {
        try {
            return s.getBytes(Charset.forName(encoding));
        } catch(IllegalArgumentException e) {
            throw new KeyStoreException(e, 0, "Unsupported encoding: " + encoding);
        }
    }

    public static String toHex(byte[] data) {
        return data == null ? "" : HexFormat.of().formatHex(data);
    }

    /**
     * Odd-length text gets a leading zero; anything that is not a hex digit is an error.
     */
    public static byte[] fromHex(String text) throws KeyStoreException {
        if (text == null) {
            return new byte[0];
        }

        try {
            return HexFormat.of().parseHex(text.length() % 2 != 0 ? "0" + text : text);
        } catch(IllegalArgumentException e) {
            throw new KeyStoreException(0, "Invalid hex string: " + text);
        }
    }

    /**
     * The first count bytes, or all of them when there are fewer (none for null).
     */
    public static byte[] takeBytes(int count, byte[] data) {
        return data == null ? new byte[0] : Arrays.copyOf(data, Math.min(count, data.length));
    }

    /**
     * Exactly count bytes: cut, or padded with zeros.
     */
    public static byte[] fitBytes(int count, byte[] data) {
        return Arrays.copyOf(takeBytes(count, data), count);
    }
}
