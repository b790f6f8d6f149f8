package PrileZo;

/**
 * Slices of a query's columns, at most limit columns each.
 */
public class VerticalSlice extends UnitedSlices {
    private final int limit;

    public VerticalSlice(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }
}
