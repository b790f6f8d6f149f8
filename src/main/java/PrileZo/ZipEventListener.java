package PrileZo;

/**
 * The events of a zip component. passwordPrompt asks for a password: password[0] comes in with
 * the current password of entry index and the answer is put there (an empty answer gives up).
 * The other events are optional.
 */
public interface ZipEventListener {
    void passwordPrompt(int index, String[] password);

    /**
     * Before entry index is written or extracted; set skip[0] to skip it.
     */
    default void beginFile(int index, boolean[] skip) {
    }

    default void endFile(int index) {
    }

    /**
     * Bytes processed so far. data carries the archive bytes when writing to the progress event,
     * or the entry bytes when extracting to it, and is null otherwise.
     */
    default void progress(byte[] data, int length, String fileName, long bytesProcessed) {
    }

    default void warning(String message, int code, int index, String entryName, boolean skipped) {
    }
}
