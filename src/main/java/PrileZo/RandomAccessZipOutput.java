package PrileZo;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A zip output to a file, which can seek, so the CRC and sizes go into the local headers. The
 * file is cut where the archive ends when it is closed.
 */
public class RandomAccessZipOutput extends ZipOutput {
    private final RandomAccessFile file;

    public RandomAccessZipOutput(RandomAccessFile file, Compressor compressor, String encoding) {
        super(compressor, encoding);
        this.file = file;
    }

    @Override
    public void setStartingOffset(long offset) throws IOException {
        super.setStartingOffset(offset);
        this.file.seek(offset);
    }

    @Override
    protected void writeRaw(byte[] b, int off, int len) throws IOException {
        this.file.write(b, off, len);
    }

    @Override
    protected void patch(long pos, byte[] b) throws IOException {
        long end = this.file.getFilePointer();
        this.file.seek(pos);
        this.file.write(b);
        this.file.seek(end);
    }

    @Override
    protected boolean canSeek() {
        return true;
    }

    @Override
    public void close() throws IOException {
        this.file.setLength(this.file.getFilePointer());
        this.file.close();
    }
}
