package PrileZo;

/**
 * Supplies two fixed lock objects, whatever tags are passed.
 */
class SwappedLockProvider extends LockProviderBase
{
  private Object primaryLock;

  private Object secondaryLock;

  /**
   * Both locks are created once per instance, so every caller of one provider shares the same two
   * objects.
   */
  public SwappedLockProvider()
  {
    primaryLock = new Object();
    secondaryLock = new Object();
  }

  /**
   * Returns the secondary lock object; the tags are ignored.
   *
   * @return The secondary lock object.
   */
  @Override
  public Object getSecondaryLock(String tag, String tag1, String tag2, String tag3)
  {
    return secondaryLock;
  }

  /**
   * Returns the primary lock object; the tags are ignored.
   *
   * @return The primary lock object.
   */
  @Override
  public Object getPrimaryLock(String tag, String tag1, String tag2, String tag3)
  {
    return primaryLock;
  }

}
