package PrileZo;

import java.io.Writer;

/**
 * Reads a CSV response as it comes into the rows of its RowWriter. An error status, or a row the
 * statement refused, is thrown once the response is read.
 */
public class CsvReader implements ContentHandler {
    private final RowWriter rows;
    private ChunkWriter writer;

    public CsvReader(RowWriter rows) {
        this.rows = rows;
    }

    @Override
    public Writer getWriter() {
        writer = new ChunkWriter(rows);
        return writer;
    }

    @Override
    public void endContent(HttpConnection connection) throws Exception {
        writer.flush();
        if (connection.getStatus() >= 400) {
            throw new RequestException(String.valueOf(connection.getStatus()), "The results could not be read: status " + connection.getStatus() + ".");
        }
        if (rows.failure != null) throw rows.failure;
    }
}
