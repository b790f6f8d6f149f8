package PrileZo;

import java.text.MessageFormat;

/**
 * Builds a coded error whose message is a MessageFormat pattern filled with its arguments.
 */
public class ErrorFactory {

    public static ProviderException create(String code, String format, Object... args) {
        return new ProviderException(code, args == null || args.length == 0 ? format : MessageFormat.format(format, args));
    }

    /** The same error with the cause it wraps. */
    public static ProviderException wrap(Exception cause, String code, String format, Object... args) {
        return new ProviderException(code, args == null || args.length == 0 ? format : MessageFormat.format(format, args), cause);
    }
}
