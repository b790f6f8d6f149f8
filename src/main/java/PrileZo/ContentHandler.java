package PrileZo;

import java.io.Writer;

/**
 * Takes the body of an HTTP response as it is read.
 */
public interface ContentHandler {
    /** The writer that receives the body's characters; null drops them. */
    Writer getWriter() throws Exception;

    /** Called once the body is read, with the status of the call. */
    void endContent(HttpConnection connection) throws Exception;
}
