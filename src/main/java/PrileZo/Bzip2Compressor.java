package PrileZo;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * BZip2 (zip method 12) by Apache commons-compress, with blocks of blockSize times 100,000 bytes
 * (1 to 9).
 */
public class Bzip2Compressor extends Compressor {
    private final int blockSize;

    public Bzip2Compressor(int blockSize) {
        this.blockSize = blockSize;
    }

    @Override
    public OutputStream compress(OutputStream target, int level) throws IOException {
        return new BZip2CompressorOutputStream(new BufferedOutputStream(target, 8192), this.blockSize);
    }
}
