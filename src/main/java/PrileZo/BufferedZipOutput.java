package PrileZo;

/**
 * Marks a seekable zip output that keeps the archive in memory. ArchiveWriter gives such outputs
 * per-buffer progress events like a file output; no output of this kind exists in the driver yet.
 */
public interface BufferedZipOutput {
}
