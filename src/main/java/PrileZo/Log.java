package PrileZo;

/**
 * The engine's log (QueryLog) under a second name; joinTraceEnabled prints the sizes of the join
 * cursors' blocks.
 */
public class Log extends QueryLog {
    public static boolean joinTraceEnabled = LOGGER.isLoggable(java.util.logging.Level.FINEST);

    public static void debug(String message) {
        info(message);
    }
}
