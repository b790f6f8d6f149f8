package PrileZo;

import java.security.MessageDigest;

/**
 * A hash fed block by block: transformInto adds a block (copying it to the output buffer when
 * one is given), transformFinal adds the last one and completes the hash, getResult returns it.
 */
public class BufferedTransform {
    private final MessageDigest digest;
    private byte[] result;

    public BufferedTransform(MessageDigest digest) {
        this.digest = digest;
    }

    public int transformInto(byte[] input, int offset, int length, byte[] output, int outputOffset) throws CryptoException {
        this.digest.update(input, offset, length);
        if (output != null && (output != input || outputOffset != offset)) {
            System.arraycopy(input, offset, output, outputOffset, length);
        }

        return length;
    }

    public void transformFinal(byte[] input, int offset, int length) throws CryptoException {
        this.digest.update(input, offset, length);
        this.result = this.digest.digest();
    }

    public byte[] getResult() {
        return this.result;
    }
}
