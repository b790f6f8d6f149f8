package PrileZo;

import java.io.OutputStream;

/**
 * Where a RecordWriter renders records: the stream it writes to (nothing is written when null)
 * and the options of the rendering.
 */
public class RenderContext {
    public OutputStream output;
    public Options options = new Options();

    /** tableMode: a fixed-width table rather than a block per item; columnWidth: as text, null keeps the writer's. */
    public static class Options {
        public boolean tableMode;
        public String columnWidth;
    }
}
