/*
 * Compresses a zip entry by wrapping the target in a DeflaterOutputStream over a raw Deflater at
 * the entry's level, with an 8192-byte buffer; closing the stream also ends the Deflater.
 */
package PrileZo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Deflate (zip method 8) by the JDK's Deflater, raw, at the entry's level.
 */
public class DeflateCompressor extends Compressor {
    @Override
    public OutputStream compress(OutputStream target, int level) throws IOException {
        // nowrap true omits the zlib header and checksum, giving the bare deflate data that a zip
        // entry holds.
        return new DeflaterOutputStream(target, new Deflater(level, true), 8192) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    // DeflaterOutputStream does not end a Deflater it was handed, so its native
                    // memory is freed here, even when closing the target throws.
                    this.def.end();
                }
            }
        };
    }
}
