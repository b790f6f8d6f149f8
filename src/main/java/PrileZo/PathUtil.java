package PrileZo;

/**
 * Paths of fields in a schema: "path/name", separated by '/'.
 */
public final class PathUtil {
    private PathUtil() {
    }

    /** The path of the name under the field path. */
    public static String resolve(SchemaSource source, String fieldPath, String name) {
        return Strings.isNullOrEmpty(fieldPath) ? name : fieldPath + "/" + name;
    }

    /** The path with '.' and '\' written as '/', without a leading '/'. */
    public static String normalize(String path) {
        String p = path.replace('.', '/').replace('\\', '/');
        return p.startsWith("/") ? p.substring(1) : p;
    }
}
