package PrileZo;

/** A unit of work on a CipherStream. */
public abstract class CipherTask implements Runnable {
    protected final CipherStream stream;

    protected CipherTask(CipherStream stream) {
        this.stream = stream;
    }

    /** The bytes the task will write, or -1 when not known beforehand. */
    public abstract long getSize();
}
