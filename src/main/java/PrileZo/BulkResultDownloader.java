package PrileZo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * The task of a download worker: takes the entries of the file queue and saves each result file
 * in the download directory, trying a failed download again as often as its worker allows.
 */
public class BulkResultDownloader {
    private final int index;
    private final FileQueue queue;
    private final String directory;
    private final BulkRequestFactory factory;
    /** Seconds a download may take (0: the connection's Timeout) and the tries after a failed one. */
    int timeout;
    int retries;

    public BulkResultDownloader(int index, FileQueue queue, String directory, BulkRequestFactory factory) {
        this.index = index;
        this.queue = queue;
        this.directory = directory;
        this.factory = factory;
    }

    /** Downloads the next file of the queue; null once the queue is closed. */
    TaskResult next() throws Exception {
        String entry = queue.take();
        if (entry == null) return null;
        String[] parts = entry.split("\\|", 3);
        File file = new File(directory, index + "-" + parts[1] + ".csv");
        for (int attempt = 0;; attempt++) {
            try {
                download(parts[2], file);
                break;
            } catch (Exception e) {
                if (attempt >= retries) throw e;
            }
        }
        TaskResult result = new TaskResult();
        result.put("batchid", parts[0]);
        result.put("filename", file.getPath());
        return result;
    }

    private void download(String url, File file) throws Exception {
        HttpRequest request = factory.createRequest(url, null, null, null);
        if (timeout > 0) request.setTimeout(timeout);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            HttpConnection call = new HttpConnection(request, new ContentHandler() {
                public Writer getWriter() {
                    return out;
                }

                public void endContent(HttpConnection connection) {
                }
            }, "UTF-8");
            call.get();
            if (call.getStatus() != HttpURLConnection.HTTP_OK) throw new RequestException(String.valueOf(call.getStatus()), "Could not download " + url);
        }
    }
}
