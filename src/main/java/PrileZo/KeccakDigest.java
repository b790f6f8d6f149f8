package PrileZo;

/**
 * The original Keccak hash (before the SHA-3 padding) with the output size in hashSize bits, over
 * Bouncy Castle's Keccak sponge; a subclass sets hashSize and blockSize (the rate in bytes) and
 * calls reset().
 */
public class KeccakDigest extends BufferedTransform {
    protected int hashSize;
    protected int blockSize;
    private org.bouncycastle.crypto.digests.KeccakDigest engine;

    @Override
    public void reset() {
        engine = new org.bouncycastle.crypto.digests.KeccakDigest(hashSize);
        if (engine.getByteLength() != blockSize) {
            throw new CryptoException(101, "The block size does not fit the hash size.");
        }
    }

    /** Copies the state of this hash into another of the same size. */
    public void copyTo(KeccakDigest other) {
        other.engine = new org.bouncycastle.crypto.digests.KeccakDigest(engine);
    }

    @Override
    protected void update(byte[] input, int offset, int length) {
        engine.update(input, offset, length);
    }

    @Override
    protected byte[] complete() {
        byte[] out = new byte[engine.getDigestSize()];
        engine.doFinal(out, 0);
        return out;
    }

    @Override
    public int getHashSize() {
        return hashSize;
    }
}
