/*
 * Joins an in-memory prefix and a stream into one sequential stream.
 */
package PrileZo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

/**
 * Reads the prefix bytes, then the source stream.
 */
class PrefixedInputStream extends SequenceInputStream {

    public PrefixedInputStream(byte[] prefix, InputStream source) {
        // A null prefix reads as empty and a null source as an empty stream, so neither argument
        // has to be present.
        super(new ByteArrayInputStream(prefix == null ? new byte[0] : prefix),
                source == null ? InputStream.nullInputStream() : source);
    }
}
