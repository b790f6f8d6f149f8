package PrileZo;

import java.util.List;

/**
 * A sort key of a row: its ORDER BY values with their directions. NULL sorts first ascending
 * and last descending; values compare as the driver compares them (numbers, dates, text).
 */
public class RowKey implements EvalResult, Comparable<RowKey> {
    protected final List<Object> values;
    protected final boolean[] descending;

    public RowKey(List<Object> values, boolean[] descending) {
        this.values = values;
        this.descending = descending;
    }

    @Override
    public int compareTo(RowKey other) {
        for (int i = 0; i < values.size(); i++) {
            int c = EvaluationContext.compareObjects(values.get(i), other.values.get(i));
            if (c != 0) return descending[i] ? -c : c;
        }
        return 0;
    }
}
