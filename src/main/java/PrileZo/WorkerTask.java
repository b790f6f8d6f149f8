package PrileZo;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs a download task on a thread of its own and hands over its results one at a time: poll
 * tells whether one is ready, getResult gives it. A download that failed is thrown by poll.
 */
public class WorkerTask {
    private final BulkResultDownloader task;
    private final Thread thread;
    private final LinkedBlockingQueue<TaskResult> results = new LinkedBlockingQueue<TaskResult>();
    private volatile Exception failure;
    private TaskResult result;

    WorkerTask(BulkResultDownloader task) {
        this.task = task;
        thread = new Thread(this::run, "bulk-download");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        try {
            for (TaskResult r = task.next(); r != null; r = task.next()) results.add(r);
        } catch (InterruptedException e) {
            // stopped
        } catch (Exception e) {
            failure = e;
        }
    }

    public void setPriority(int priority) {
        thread.setPriority(priority);
    }

    /** Seconds a download may take. */
    public void setTimeout(int seconds) {
        task.timeout = seconds;
    }

    public void setRetryCount(int count) {
        task.retries = count;
    }

    /** Waits up to the milliseconds for the next result; true when there is one. */
    public boolean poll(int millis) throws FunctionException {
        try {
            result = results.poll(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (result == null && failure != null) {
            throw new FunctionException("QueryBulk", "Could not download a result file: " + Strings.getMessage(failure), failure);
        }
        return result != null;
    }

    public TaskResult getResult() {
        return result;
    }

    public void stop() {
        thread.interrupt();
    }
}
