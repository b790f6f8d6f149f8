package PrileZo;

/**
 * Hands out the objects that callers lock on, chosen by up to four tags.
 */
abstract class LockProviderBase {

    public abstract Object getPrimaryLock(String tag, String tag1, String tag2, String tag3);

    public abstract Object getSecondaryLock(String tag, String tag1, String tag2, String tag3);
}
