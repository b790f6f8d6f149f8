package PrileZo;

import java.io.Writer;

/**
 * Reads CSV text written to it in pieces of any size: each value goes to the listener's onValue
 * (its quotes taken off, "" read as "), each end of a row to onEndRow. Empty lines are skipped;
 * flush ends a last row that has no line end.
 */
public class ChunkWriter extends Writer {
    private final CsvListener listener;
    private final StringBuilder value = new StringBuilder();
    private boolean quoted;
    /** A quote inside quotes was read: the end of the quotes, or the first of "". */
    private boolean quote;
    /** The row has a value. */
    private boolean inRow;

    public ChunkWriter(CsvListener listener) {
        this.listener = listener;
    }

    @Override
    public void write(char[] chars, int offset, int count) {
        for (int i = offset; i < offset + count; i++) {
            char c = chars[i];
            if (quote) {
                quote = false;
                if (c == '"') {
                    value.append(c);
                    continue;
                }
                quoted = false;
            }
            if (quoted) {
                if (c == '"') quote = true;
                else value.append(c);
            } else if (c == '"') {
                quoted = true;
                inRow = true;
            } else if (c == ',') {
                endValue();
                inRow = true;
            } else if (c == '\n' || c == '\r') {
                endRow();
            } else {
                value.append(c);
                inRow = true;
            }
        }
    }

    private void endValue() {
        listener.onValue(value.toString());
        value.setLength(0);
    }

    private void endRow() {
        if (inRow) {
            endValue();
            listener.onEndRow();
            inRow = false;
        }
    }

    @Override
    public void flush() {
        quote = false;
        quoted = false;
        endRow();
    }

    @Override
    public void close() {
        flush();
    }
}
