package PrileZo;

import org.bouncycastle.crypto.digests.SHAKEDigest;

/**
 * SHAKE256, the extendable-output Keccak function that Ed448 hashes with; setBitLength sets how many
 * bits of output the final block gives.
 */
public class Shake extends BufferedTransform {
    private SHAKEDigest engine = new SHAKEDigest(256);
    private int bitLength = 256;

    public void setBitLength(int bits) {
        bitLength = bits;
    }

    @Override
    public void reset() {
        engine.reset();
    }

    @Override
    protected void update(byte[] input, int offset, int length) {
        engine.update(input, offset, length);
    }

    @Override
    protected byte[] complete() {
        byte[] out = new byte[bitLength / 8];
        engine.doFinal(out, 0, out.length);
        return out;
    }

    @Override
    public int getHashSize() {
        return bitLength;
    }
}
