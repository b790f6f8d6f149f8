package PrileZo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes SQL of standard quoting in a database's form: each name in double quotes ("" for a
 * quote inside it) is written by the options' quote pattern; strings in single quotes stay.
 */
class SqlFormatter {
    private static final Pattern QUOTED = Pattern.compile("'(?:[^']|'')*'|\"((?:[^\"]|\"\")*)\"");
    private Options options = new Options();

    /** How a formatter writes SQL: quotePattern is the String.format pattern of a quoted name. */
    static class Options {
        public String quotePattern = "\"%s\"";
    }

    /** A formatter for the named database; its options say how it writes names. */
    public static SqlFormatter forDialect(String dialect) {
        return new SqlFormatter();
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public String format(String sql) {
        Matcher quoted = QUOTED.matcher(sql);
        StringBuffer out = new StringBuffer();
        while (quoted.find()) {
            String text = quoted.group(1) == null ? quoted.group()
                    : String.format(options.quotePattern, quoted.group(1).replace("\"\"", "\""));
            quoted.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        return quoted.appendTail(out).toString();
    }
}
