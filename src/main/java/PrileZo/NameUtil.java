package PrileZo;

/**
 * The parts of a dotted name: its qualifier (before the last dot) and base name (after it).
 */
public final class NameUtil {
    private NameUtil() {
    }

    public static String getQualifier(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(0, dot);
    }

    public static String getBaseName(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
