package PrileZo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A zip output to a stream, which cannot seek, so entries carry data descriptors. Each write goes
 * to the stream (none when it is null) and to the listener (when one is given).
 */
public class StreamZipOutput extends ZipOutput {
    private final OutputStream stream;
    private final WriteProgressListener listener;

    public StreamZipOutput(OutputStream stream, Compressor compressor, String encoding, WriteProgressListener listener) {
        super(compressor, encoding);
        this.stream = stream;
        this.listener = listener;
    }

    @Override
    protected void writeRaw(byte[] b, int off, int len) throws IOException {
        if (this.stream != null) {
            this.stream.write(b, off, len);
        }

        if (this.listener != null) {
            this.listener.onBytesWritten(b, off, len);
        }
    }

    @Override
    protected void patch(long pos, byte[] b) throws IOException {
        throw new IOException("A stream cannot seek.");
    }

    @Override
    protected boolean canSeek() {
        return false;
    }

    @Override
    public void close() throws IOException {
        if (this.stream != null) {
            this.stream.close();
        }
    }
}
