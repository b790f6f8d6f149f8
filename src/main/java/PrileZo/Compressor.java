package PrileZo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The compression of a zip output's entries. compress wraps the entry's target in a compressing
 * stream; closing that stream finishes the compressed data and closes the target.
 */
public abstract class Compressor {
    public abstract OutputStream compress(OutputStream target, int level) throws IOException;
}
