package PrileZo;

/**
 * How a cursor's isRowAvailable fetches: 0 moves to the next row; DEFAULT looks ahead without
 * moving.
 */
public final class FetchMode {
    public static final int DEFAULT = 1;

    private FetchMode() {
    }
}
