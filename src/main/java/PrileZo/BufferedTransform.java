package PrileZo;

/**
 * A hash computed block by block, in the shape of a .NET HashAlgorithm: blocks are fed in, the final
 * block completes the hash (kept as the result) and starts the next one. Its callers use the same
 * operations under several names, all of which are here.
 */
public abstract class BufferedTransform {
    private byte[] result;

    protected abstract void update(byte[] input, int offset, int length);

    /** Completes the hash, returns it and starts a new one. */
    protected abstract byte[] complete();

    /** Starts a new hash. */
    public abstract void reset();

    /** The hash size in bits. */
    public abstract int getHashSize();

    public void init() {
        reset();
    }

    /** Hashes a block; it is copied to output unless it already stands there. */
    public int transformInto(byte[] input, int offset, int length, byte[] output, int outputOffset) {
        update(input, offset, length);
        if (output != null && (output != input || outputOffset != offset)) {
            System.arraycopy(input, offset, output, outputOffset, length);
        }
        return length;
    }

    public int transformBlock(byte[] input, int offset, int length, byte[] output, int outputOffset) {
        return transformInto(input, offset, length, output, outputOffset);
    }

    /** Hashes the final block and completes the hash (see getResult). */
    public void transform(byte[] input, int offset, int length) {
        update(input, offset, length);
        result = complete();
    }

    public void transformFinal(byte[] input, int offset, int length) {
        transform(input, offset, length);
    }

    public void transformFinalBlock(byte[] input, int offset, int length) {
        transform(input, offset, length);
    }

    /** The hash completed by the last final block. */
    public byte[] getResult() {
        return result;
    }

    /** Hashes the range as the final block and returns the hash. */
    public byte[] processAll(byte[] input, int offset, int length) {
        transform(input, offset, length);
        return result;
    }

    public byte[] digest(byte[] input, int offset, int length) {
        return processAll(input, offset, length);
    }

    public byte[] process(byte[] input) {
        return processAll(input, 0, input.length);
    }

    public byte[] computeHash(byte[] input) {
        return processAll(input, 0, input.length);
    }
}
