package PrileZo;

/**
 * Checks on the text of nodes.
 */
public final class NodeUtils {
    private NodeUtils() {
    }

    public static boolean hasText(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
