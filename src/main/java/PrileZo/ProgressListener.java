package PrileZo;

/** Receives the errors and the progress of a CryptoProcessor. */
public interface ProgressListener {
    void onError(int code, String message);

    void onProgress(long processedBytes, int percentComplete);
}
