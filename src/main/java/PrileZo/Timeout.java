package PrileZo;

/**
 * A wait bounded in time on behalf of an owner: waitFor blocks until the time is up, remaining
 * tells the milliseconds left.
 */
abstract class Timeout {
    /** The owner is not used. */
    Timeout(Object owner) {
    }

    public abstract void waitFor() throws RuntimeException;

    public abstract long remaining();
}
