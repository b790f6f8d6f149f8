package PrileZo;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The engine's log of the queries it composes and pushes, at the JDK's FINE level of the logger
 * "PrileZo.engine"; debugEnabled tells whether that level is logged.
 */
public class QueryLog {
    static final Logger LOGGER = Logger.getLogger("PrileZo.engine");
    public static boolean debugEnabled = LOGGER.isLoggable(Level.FINE);

    public static void info(String message) {
        LOGGER.fine(message);
    }

    public static void trace(String message) {
        if (debugEnabled && !message.isEmpty()) LOGGER.fine(message);
    }

    /** Logs how a composed query ended: its error, or the columns of its cursor. */
    public static void finish(Exception error, QueryCursor cursor) {
        if (debugEnabled) LOGGER.fine(error != null ? "Failed: " + Strings.getMessage(error) : "Opened: " + cursor);
    }

    public static void logParams(ParameterList params, String prefix) {
        if (debugEnabled && params != null && !params.isEmpty()) LOGGER.fine(prefix + params);
    }
}
