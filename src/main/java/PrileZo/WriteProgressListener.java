package PrileZo;

/**
 * Told of the bytes a streamed zip output writes.
 */
public interface WriteProgressListener {
    void onBytesWritten(byte[] b, int off, int len);
}
