package PrileZo;

/**
 * The event an archive component fires before it writes or extracts an entry.
 */
public interface ArchiveEvents {
    /**
     * skip[0] comes in with the component's decision and may be changed to skip the entry.
     */
    void fireBeginFile(int index, boolean[] skip);
}
