package PrileZo;

import java.nio.charset.Charset;

/**
 * Byte and charset helpers of the zip component: text to bytes in a named or the platform
 * charset, hex text, and byte arrays cut or padded to a length. The string helpers come from
 * NumberParser.
 */
public class CharSetUtil extends NumberParser {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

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
        StringBuilder text = new StringBuilder();
        for(int i = 0; data != null && i < data.length; ++i) {
            text.append(HEX[(data[i] >> 4) & 15]).append(HEX[data[i] & 15]);
        }

        return text.toString();
    }

    /**
     * Odd-length text gets a leading zero; anything that is not a hex digit is an error.
     */
    public static byte[] fromHex(String text) throws KeyStoreException {
        if (text == null) {
            return new byte[0];
        }

        if (text.length() % 2 != 0) {
            text = "0" + text;
        }

        byte[] data = new byte[text.length() / 2];
        for(int i = 0; i < data.length; ++i) {
            int high = Character.digit(text.charAt(2 * i), 16);
            int low = Character.digit(text.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new KeyStoreException(0, "Invalid hex string: " + text);
            }

            data[i] = (byte)(high << 4 | low);
        }

        return data;
    }

    /**
     * The first count bytes, or all of them when there are fewer (none for null).
     */
    public static byte[] takeBytes(int count, byte[] data) {
        if (data == null) {
            return new byte[0];
        }

        byte[] result = new byte[Math.min(count, data.length)];
        System.arraycopy(data, 0, result, 0, result.length);
        return result;
    }

    /**
     * Exactly count bytes: cut, or padded with zeros.
     */
    public static byte[] fitBytes(int count, byte[] data) {
        byte[] result = new byte[count];
        byte[] head = takeBytes(count, data);
        System.arraycopy(head, 0, result, 0, head.length);
        return result;
    }
}
