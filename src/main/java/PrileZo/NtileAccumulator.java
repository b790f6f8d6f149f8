package PrileZo;

/**
 * The state of NTILE(n): the bucket of the next row of the partition, the first buckets one row
 * larger when the rows do not divide evenly.
 */
public class NtileAccumulator extends AccumulatorValue {
    private long seen;

    public NtileAccumulator(long initial) {
        super(initial);
    }

    public void update(long ntile, int rows, boolean newPart) {
        if (newPart) seen = 0;
        long size = rows / ntile;
        long larger = rows % ntile;
        setValue(seen < larger * (size + 1) ? seen / (size + 1) + 1 : larger + (seen - larger * (size + 1)) / Math.max(size, 1) + 1);
        seen++;
    }

    @Override
    public SequenceValue copy() {
        NtileAccumulator copy = copyInto(new NtileAccumulator(1L));
        copy.seen = seen;
        return copy;
    }
}
