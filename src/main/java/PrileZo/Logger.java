/*
 * Declares leveled info, warning and error logging, where errors also take a category.
 */
package PrileZo;

public interface Logger {
    void logInfo(int level, String message);
    void logWarning(int level, String message);
    void logError(int level, String category, String message);
}
