package PrileZo;

/**
 * A value a window function writes into each row of a sequence: copied for the next rows, reset
 * when a partition starts.
 */
public abstract class SequenceValue extends ColumnBinding {
    protected long count;

    protected SequenceValue(Object value) {
        super(value, sqlType(value));
    }

    public abstract SequenceValue copy();

    protected void reset() {
        count = 0;
        value = null;
    }
}
