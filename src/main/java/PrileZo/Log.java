package PrileZo;

/**
 * The name the join cursors give the engine's log; joinTraceEnabled prints the sizes of their
 * blocks.
 */
public class Log extends QueryLog {
    public static boolean joinTraceEnabled = LOGGER.isLoggable(java.util.logging.Level.FINEST);

    public static void debug(String message) {
        info(message);
    }
}
