package PrileZo;

/**
 * A column an operator reads: its position in the engine's row.
 */
public class ColumnRef {
    private final int slot;

    public ColumnRef(int slot) {
        this.slot = slot;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ColumnRef && ((ColumnRef) other).slot == slot;
    }

    @Override
    public int hashCode() {
        return slot;
    }
}
