package PrileZo;

import java.util.List;

/**
 * The sort key of a row of a window function: PARTITION BY then ORDER BY values, with their
 * directions. Its values are taken when it is made, so freezing it changes nothing.
 */
public class SortKey extends RowKey implements SqlValue {
    public SortKey(List<Object> values, boolean[] descending) {
        super(values, descending);
    }

    public void setFrozen(boolean frozen) {
    }

    /** The order against the other key: 0 for the same values. */
    public int compare(SortKey other, EvaluationContext context) {
        return compareTo(other);
    }

    @Override
    public Object getValue() {
        return values;
    }
}
