package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of MEDIAN: the values taken (setValue adds one), and their median once computed.
 */
public class CollectingAccumulator extends AccumulatorValue {
    private final List<Double> values = new ArrayList<Double>();

    public CollectingAccumulator() {
        super(null);
    }

    @Override
    public void setValue(Object v) {
        Object o = v instanceof SqlValue ? ((SqlValue) v).getObject() : v;
        if (o != null) values.add(o instanceof Number ? ((Number) o).doubleValue() : Strings.parseDouble(o.toString(), Double.NaN));
    }

    @Override
    public boolean isNull() {
        return values.isEmpty() && value == null;
    }

    public List<Double> getValues() {
        return values;
    }

    /** The median of the values, as the type (a double). */
    public void computeResult(int type, Scope context) {
        List<Double> sorted = new ArrayList<Double>(values);
        sorted.sort(null);
        int n = sorted.size();
        setResult(n == 0 ? null : n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2);
    }

    /** The result computed from the values. */
    void setResult(Object result) {
        value = result;
        type = sqlType(result);
    }

    @Override
    public SequenceValue copy() {
        CollectingAccumulator copy = copyInto(new CollectingAccumulator());
        copy.values.addAll(values);
        return copy;
    }
}
