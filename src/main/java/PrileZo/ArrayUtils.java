package PrileZo;

/** Array helpers of the crypto library. */
public class ArrayUtils {
    public static void copy(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length) {
        System.arraycopy(source, sourceOffset, target, targetOffset, length);
    }
}
