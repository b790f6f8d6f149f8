package PrileZo;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The result files still to download, each "batchId|resultId|url", taken by the download workers
 * in turn; closing it ends their loops.
 */
public class FileQueue {
    private static final String END = new String();
    private final LinkedBlockingQueue<String> entries = new LinkedBlockingQueue<String>();

    public void add(String entry) {
        entries.add(entry);
    }

    public void close() {
        entries.add(END);
    }

    /** The next entry, waiting for one; null once the queue is closed. */
    String take() throws InterruptedException {
        String entry = entries.take();
        if (entry != END) return entry;
        entries.add(END);
        return null;
    }
}
