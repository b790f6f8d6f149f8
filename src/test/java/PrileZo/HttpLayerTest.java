/*
 * Exercises HttpConnection and ContentDecoder against the server at standIn's URL. Responses are
 * inflated before reaching the ContentHandler's writer, handler events run on the calling thread,
 * and an exception from a handler ends the call without holding up the next one. The decoder is
 * fed bodies in 5-byte pieces to check that gzip optional header fields and the zlib wrapper are
 * removed across piece boundaries, and that a bad gzip header fails with code 102.
 */
package PrileZo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;

class HttpLayerTest extends StandInBase {

    static HttpRequest get(String path) {
        HttpRequest request = new HttpRequest();
        request.setUrl(standIn.getUrl() + path);
        return request;
    }

    /**
     * A handler that only collects the decoded body text in the given writer.
     */
    static ContentHandler into(Writer out) {
        return new ContentHandler() {
            public Writer getWriter() { return out; }
            public void endContent(HttpConnection connection) { }
        };
    }

    @Test
    void compressedBodyArrivesInflated() throws Exception {
        StringWriter out = new StringWriter();
        StringBuilder coding = new StringBuilder();
        // The unknown path gives a 404 whose body is sent gzip-compressed; only the
        // Content-Encoding header is recorded.
        HttpConnection http = new HttpConnection(get("/no/such/thing"), into(out), "UTF-8") {
            public void handleHeader(String name, String value) {
                if (name.equalsIgnoreCase("Content-Encoding")) coding.append(value);
            }
        };
        http.get();
        assertEquals(404, http.getStatus());
        assertEquals("gzip", coding.toString());
        assertEquals("No such resource: /no/such/thing", out.toString());
    }

    @Test
    void responseEventsRunOnTheCallersThreadAndItsErrorEndsTheCall() throws Exception {
        Thread caller = Thread.currentThread();
        StringBuilder seen = new StringBuilder();
        HttpConnection http = new HttpConnection(get("/a"), into(new StringWriter()), "UTF-8") {
            public void handleHeader(String name, String value) {
                assertSame(caller, Thread.currentThread());
                // Only the :status pseudo-header adds text, so seen ends as the status code alone.
                seen.append(name.equals(":status") ? value : "");
            }

            public void handleCharacters(char[] ch, int start, int length) throws Exception {
                assertSame(caller, Thread.currentThread());
                throw new IOException("handler failed");
            }
        };
        // The IOException from the handler reaches the caller as a ProviderException with the same
        // message.
        assertEquals("handler failed", assertThrows(ProviderException.class, http::get).getMessage());
        assertEquals("404", seen.toString());
        // the abandoned call holds nothing up: the next one runs
        HttpConnection next = new HttpConnection(get("/b"), null, "UTF-8");
        next.get();
        assertEquals("No such resource: /b", next.getResponseText());
    }

    @Test
    void gzipHeaderFieldsAndZlibWrapperAreStrippedAcrossPieces() throws Exception {
        byte[] plain = "Compressed text, ".repeat(40).getBytes("UTF-8");
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(plain);
        }
        byte[] deflated = gzip.toByteArray();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // FHCRC, FEXTRA, FNAME and FCOMMENT; an extra field of 511 bytes (length bytes FF 01)
        body.write(new byte[] {31, -117, 8, 2 | 4 | 8 | 16, 0, 0, 0, 0, 0, 3, -1, 1});
        body.write(new byte[511]);
        body.write("name\0comment\0".getBytes("UTF-8"));
        // Two arbitrary bytes fill the header CRC that FHCRC announces; decoding still succeeds
        // with them.
        body.write(new byte[] {7, 7});
        // The compressed data and trailer from GZIPOutputStream, past its own fixed 10-byte
        // header.
        body.write(deflated, 10, deflated.length - 10);
        assertArrayEquals(plain, decode("gzip", body.toByteArray()));

        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
            out.write(plain);
        }
        // For deflate the decoder takes the zlib-wrapped stream that DeflaterOutputStream writes.
        assertArrayEquals(plain, decode("deflate", zlib.toByteArray()));

        // A second byte of 0 does not match the gzip magic, and the error carries code 102.
        KeyStoreException e = assertThrows(KeyStoreException.class, () -> decode("gzip", new byte[] {31, 0, 8, 0}));
        assertEquals(102, e.getCode());
    }

    /** Feeds the body in pieces of 5 bytes, as it may come off the wire. */
    static byte[] decode(String encoding, byte[] body) {
        ContentDecoder decoder = new ContentDecoder();
        decoder.setEncoding(encoding);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < body.length; i += 5) {
            // Output is collected only from calls where decodeChunk returns true.
            if (decoder.decodeChunk(body, i, Math.min(5, body.length - i))) out.writeBytes(decoder.getDecodedBytes());
        }
        return out.toByteArray();
    }
}
