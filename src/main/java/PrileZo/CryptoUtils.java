package PrileZo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;

/** Helpers of CryptoProcessor: hex, the output encodings, files, random bytes, the FIPS list. */
public class CryptoUtils {
    /** Appends the bytes of hex text to the buffer. */
    public static void hexDecode(String hex, TextBuffer out) {
        for (byte b : HexFormat.of().parseHex(hex)) {
            out.append(b);
        }
    }

    /** Appends the first length bytes as lower-case hex text to the buffer. */
    public static void hexEncode(byte[] data, int length, TextBuffer out) {
        out.append(HexFormat.of().formatHex(data, 0, length));
    }

    public static boolean isHex(String text) {
        if (text.length() % 2 != 0) return false;
        for (int i = 0; i < text.length(); i++) {
            if (!isHexDigit(text.charAt(i))) return false;
        }
        return true;
    }

    public static boolean isHexDigit(char c) {
        return Character.digit(c, 16) >= 0;
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static long fileSize(String path) {
        return new File(path).length();
    }

    /** Sets the buffer to count random bytes. */
    public static void fillRandom(TextBuffer buffer, int count) {
        byte[] bytes = new byte[count];
        CipherFactory.randomBytes(bytes);
        buffer.set(bytes);
    }

    /** Encodes data as EncryptedDataEncoding says: 1 base64, 2 hex, 3 base64url. */
    public static byte[] encode(int mode, byte[] data, int offset, int length) {
        byte[] part = java.util.Arrays.copyOfRange(data, offset, offset + length);
        if (mode == 2) return HexFormat.of().formatHex(part).getBytes(StandardCharsets.US_ASCII);
        return (mode == 3 ? Base64.getUrlEncoder() : Base64.getEncoder()).encode(part);
    }

    public static byte[] decode(int mode, byte[] data, int offset, int length) {
        String text = new String(data, offset, length, StandardCharsets.US_ASCII).trim();
        if (mode == 2) return HexFormat.of().parseHex(text);
        return (mode == 3 ? Base64.getUrlDecoder() : Base64.getMimeDecoder()).decode(text);
    }

    /** Refuses a cipher that FIPS 140 does not approve (all but AES and 3DES). */
    public static void checkFipsAlgorithm(String cipherName) {
        if (!cipherName.equalsIgnoreCase("aes") && !cipherName.equalsIgnoreCase("3des")) {
            throw new CryptoException(501, "The algorithm " + cipherName + " is not supported in FIPS compliant mode.");
        }
    }
}
