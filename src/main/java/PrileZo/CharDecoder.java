package PrileZo;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes the bytes of a CSV file or an HTTP body, given in pieces, into characters for its
 * handler; bytes that cannot be read become U+FFFD.
 */
public class CharDecoder {
    private final CharHandler handler;
    private final CharsetDecoder decoder;
    private byte[] left = new byte[0];

    public CharDecoder(CharHandler handler, String charset) {
        this.handler = handler;
        decoder = Charset.forName(charset).newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    public void parse(byte[] data, int offset, int count) throws Exception {
        decode(data, offset, count, false);
    }

    /** Ends the input: the characters still held go to the handler, unless the reading is aborted. */
    public void finish(boolean abort) throws Exception {
        if (!abort) decode(new byte[0], 0, 0, true);
    }

    private void decode(byte[] data, int offset, int count, boolean end) throws Exception {
        ByteBuffer in = ByteBuffer.allocate(left.length + count).put(left).put(data, offset, count);
        in.flip();
        CharBuffer out = CharBuffer.allocate((int) (in.remaining() * decoder.maxCharsPerByte()) + 2);
        decoder.decode(in, out, end);
        if (end) decoder.flush(out);
        left = new byte[in.remaining()];
        in.get(left);
        if (out.position() > 0) handler.writeChars(out.array(), 0, out.position());
    }
}
