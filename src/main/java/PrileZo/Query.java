package PrileZo;

/**
 * The tokens of a text that the template parser's nodes read themselves (KeyValueParser,
 * DirectiveNode): words of letters, digits and '_', and each other mark alone; blanks part them.
 * SqlParser reads the statements it builds on its own.
 */
public class Query {
    private final String text;
    private int position;

    /** A token: its text, "" at the end. */
    public static class Token {
        public final String value;

        Token(String value) {
            this.value = value;
        }

        public boolean is(String text) {
            return value.equals(text);
        }
    }

    public Query(String text) {
        this.text = text;
        skipBlanks();
    }

    public String getText() {
        return text;
    }

    /** Where the next token begins in the text (its length at the end). */
    public int getPosition() {
        return position;
    }

    public boolean isAtEnd() {
        return position >= text.length();
    }

    public Token peek() {
        return new Token(text.substring(position, end()));
    }

    public Token next() {
        Token token = peek();
        position = end();
        skipBlanks();
        return token;
    }

    private int end() {
        int end = position;
        while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) end++;
        return end == position && end < text.length() ? end + 1 : end;
    }

    private void skipBlanks() {
        while (position < text.length() && Character.isWhitespace(text.charAt(position))) position++;
    }
}
