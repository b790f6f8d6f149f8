package PrileZo;

/**
 * JSON texts the JSON helpers hand back.
 */
public class JsonConstants {
    /** An empty object. */
    public static final String EMPTY = "{}";
}
