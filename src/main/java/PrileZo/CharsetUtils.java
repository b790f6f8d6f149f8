package PrileZo;

import java.util.Arrays;

/** Byte and text helpers shared by the crypto, stream and key-store classes. */
public class CharsetUtils {

    /** A copy of length bytes from the offset on. */
    public static byte[] slice(byte[] data, int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }
}
