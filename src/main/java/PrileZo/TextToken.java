package PrileZo;

/**
 * A level of the tokenizer stack (TextStack): the text fed to it, read as line tokens. A token is
 * a line without its line break; blank lines, and comment lines (## first), are passed over when
 * the flags say so. flush ends the unfinished line, so that it is a token too; close does that and
 * takes no more text; finish closes the level and refuses when a token is left unread. encode
 * feeds text with the XML markup characters escaped; replace changes the text not yet read.
 */
public class TextToken {
    private final StringBuilder text = new StringBuilder();
    private final boolean skipBlankLines;
    private final boolean skipComments;
    private boolean closed;

    public TextToken(String data, boolean skipBlankLines, boolean skipComments) {
        this.skipBlankLines = skipBlankLines;
        this.skipComments = skipComments;
        text.append(data == null ? "" : data);
    }

    public void feed(String data) throws FunctionException {
        if (closed) throw new FunctionException("", "The text is closed: no more can be fed.");
        text.append(data);
    }

    public void encode(String data) throws FunctionException {
        feed(PartnerSoap.escape(data));
    }

    public void flush() {
        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') text.append('\n');
    }

    public void close() {
        flush();
        closed = true;
    }

    public void finish() throws FunctionException {
        close();
        if (hasToken()) throw new FunctionException("", "The text ends with unread tokens: " + text.toString().trim());
    }

    public void replace(String find, String replace) {
        String replaced = text.toString().replace(find, replace);
        text.setLength(0);
        text.append(replaced);
    }

    /** Passes over the lines to skip; true when a whole line is left to read. */
    public boolean hasToken() {
        for (int end; (end = text.indexOf("\n")) >= 0; text.delete(0, end + 1)) {
            String line = text.substring(0, end).replaceFirst("\r$", "");
            if (!(skipBlankLines && line.trim().isEmpty()) && !(skipComments && line.trim().startsWith("##"))) return true;
        }
        return false;
    }

    /** Reads the next token; null when no whole line is left. */
    public String getToken() {
        if (!hasToken()) return null;
        int end = text.indexOf("\n");
        String line = text.substring(0, end).replaceFirst("\r$", "");
        text.delete(0, end + 1);
        return line;
    }

    /** The text not yet read. */
    @Override
    public String toString() {
        return text.toString();
    }
}
