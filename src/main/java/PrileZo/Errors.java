package PrileZo;

import java.text.MessageFormat;

/**
 * Builds the coded errors the statements throw, formatting the message with its arguments.
 */
public class Errors {
    public static QueryException create(String code, String format, Object[] args) {
        return new QueryException(code, args.length == 0 ? format : MessageFormat.format(format, args));
    }
}
