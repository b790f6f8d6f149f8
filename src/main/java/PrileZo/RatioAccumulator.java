package PrileZo;

/**
 * The state of PERCENT_RANK: the rows before the current sort value over the rows of the
 * partition less one (0 for a partition of one row).
 */
public class RatioAccumulator extends AccumulatorValue {
    private int seen;
    private int before;

    public RatioAccumulator(double initial) {
        super(initial);
    }

    /** The next row of a partition of the rows; newPart starts a partition, changed a sort value. */
    public void update(int rows, boolean newPart, boolean changed) {
        if (newPart) seen = 0;
        if (changed || newPart) before = seen;
        seen++;
        setValue(rows <= 1 ? 0.0 : (double) before / (rows - 1));
    }

    @Override
    public SequenceValue copy() {
        RatioAccumulator copy = copyInto(new RatioAccumulator(0.0));
        copy.seen = seen;
        copy.before = before;
        return copy;
    }
}
