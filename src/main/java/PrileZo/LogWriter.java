package PrileZo;

/**
 * Takes log messages: a level (1 errors and main steps, 2 calls, 3 detail), a category and the
 * message or error.
 */
public interface LogWriter {
    void log(int level, String category, Object message);
}
