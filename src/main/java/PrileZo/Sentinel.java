package PrileZo;

/**
 * The values the engine pads a row with.
 */
public final class Sentinel {
    /** The value of a column of the side of a join that has no row. */
    public static final NullValue EMPTY = new NullValue(null);

    private Sentinel() {
    }
}
