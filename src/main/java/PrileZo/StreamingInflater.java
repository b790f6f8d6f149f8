package PrileZo;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates raw deflate data (no zlib or gzip wrapper) given in pieces: setInput hands over the
 * next piece, read returns what it yields (0 when it needs more), available tells whether a further
 * read may yield more.
 */
class StreamingInflater {
    private final Inflater inflater = new Inflater(true);

    public void setInput(byte[] data, int offset, int length) {
        inflater.setInput(data, offset, length);
    }

    public int read(byte[] buffer, int offset, int length) {
        try {
            return inflater.inflate(buffer, offset, length);
        } catch (DataFormatException e) {
            throw new KeyStoreException(e, 102, "The compressed data is invalid: " + KeyStoreException.describe(e));
        }
    }

    public int available() {
        return inflater.finished() || inflater.needsInput() || inflater.needsDictionary() ? 0 : 1;
    }
}
