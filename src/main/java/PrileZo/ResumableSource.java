package PrileZo;

/**
 * An operation that can go on where it stopped: the link of its next page, or null.
 */
public interface ResumableSource {
    String getResumeToken();
}
