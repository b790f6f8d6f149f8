package PrileZo;

/**
 * Helpers for threads that hand work to each other over a shared lock.
 */
class SyncUtil {

    /** Wakes every thread waiting on the lock; the caller holds it. */
    static void signal(Object lock) {
        lock.notifyAll();
    }
}
