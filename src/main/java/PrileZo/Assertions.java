package PrileZo;

/**
 * Checks the engine's own assumptions; a failed one is an internal error.
 */
public class Assertions {
    public static void check(boolean condition) {
        check(condition, "Internal error: an assumption of the engine does not hold.");
    }

    public static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
