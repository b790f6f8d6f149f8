package PrileZo;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * XXTEA (Corrected Block TEA, Wheeler and Needham) on blocks of a given size (a multiple of four
 * bytes, at least eight), with a 128-bit key; words and key are little-endian. As a Bouncy Castle
 * block cipher it runs in that library's modes.
 */
class XxteaEngine implements BlockCipher {
    private static final int DELTA = 0x9E3779B9;
    private final int blockBytes;
    private final int[] key = new int[4];
    private boolean encrypting;

    XxteaEngine(int blockBytes) {
        this.blockBytes = blockBytes;
    }

    public void init(boolean forEncryption, CipherParameters params) {
        byte[] k = ((KeyParameter) params).getKey();
        if (k.length != 16) throw new IllegalArgumentException("XXTEA takes a 128-bit key.");
        for (int i = 0; i < 4; i++) key[i] = word(k, 4 * i);
        encrypting = forEncryption;
    }

    private static int word(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private int mx(int sum, int y, int z, int p, int e) {
        return ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (key[(p & 3) ^ e] ^ z));
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        int n = blockBytes / 4, rounds = 6 + 52 / n;
        int[] v = new int[n];
        for (int i = 0; i < n; i++) v[i] = word(in, inOff + 4 * i);
        if (encrypting) {
            int sum = 0, z = v[n - 1], y;
            while (rounds-- > 0) {
                sum += DELTA;
                int e = (sum >>> 2) & 3, p;
                for (p = 0; p < n - 1; p++) {
                    y = v[p + 1];
                    z = v[p] += mx(sum, y, z, p, e);
                }
                y = v[0];
                z = v[n - 1] += mx(sum, y, z, p, e);
            }
        } else {
            int sum = rounds * DELTA, y = v[0], z;
            while (rounds-- > 0) {
                int e = (sum >>> 2) & 3, p;
                for (p = n - 1; p > 0; p--) {
                    z = v[p - 1];
                    y = v[p] -= mx(sum, y, z, p, e);
                }
                z = v[n - 1];
                y = v[0] -= mx(sum, y, z, p, e);
                sum -= DELTA;
            }
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < 4; j++) out[outOff + 4 * i + j] = (byte) (v[i] >>> 8 * j);
        }
        return blockBytes;
    }

    public String getAlgorithmName() {
        return "XXTEA";
    }

    public int getBlockSize() {
        return blockBytes;
    }

    public void reset() {
    }
}
