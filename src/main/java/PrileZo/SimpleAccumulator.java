package PrileZo;

/**
 * The accumulator of COUNT, SUM, AVG, MIN and MAX: a value and the count of values taken.
 */
public class SimpleAccumulator extends AccumulatorValue {
    public SimpleAccumulator(Comparable<?> value) {
        super(value);
    }

    @Override
    public SequenceValue copy() {
        return copyInto(new SimpleAccumulator(null));
    }
}
