package PrileZo;

import java.io.OutputStream;

/**
 * Stand-in for PPMd (zip method 98): no served library writes it, so this refuses, before the
 * archive is created, with an error that names the methods there are.
 */
public class PpmdCompressor extends Compressor {

    public PpmdCompressor(int maximumModelOrder, int subAllocSize) throws KeyStoreException {
        throw refusal();
    }

    @Override
    public OutputStream compress(OutputStream target, int level) throws KeyStoreException {
        throw refusal();
    }

    private static KeyStoreException refusal() {
        return new KeyStoreException(0, "PPMd compression is not supported: use CompressionMethod 0 (Deflate) or 2 (BZip2).");
    }
}
