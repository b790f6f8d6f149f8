package PrileZo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * An aggregate of the framework that computes over all the values of a group at once: it takes
 * the group's non-null values (each once when DISTINCT) and computeAverage gives the result from
 * them, handed as the first of its values. The engine runs AVG(DISTINCT x) through it.
 */
public abstract class AggregateFunction extends AggregateExpression.Aggregator {
    protected final String name;
    protected final int type;
    protected final boolean distinct;
    /** Averages a collection of numbers. */
    protected final Averager averager = new Averager();

    protected AggregateFunction(String name, int type, boolean distinct) {
        super(null, null);
        this.name = name;
        this.type = type;
        this.distinct = distinct;
    }

    public abstract Object computeAverage(FunctionContext context, Object[] values) throws Exception;

    @Override
    public AccumulatorValue getAccumulator(Row data, int index, boolean partition) {
        return data.size() <= index ? new CollectingAccumulator() : (AccumulatorValue) data.get(index);
    }

    @Override
    public SqlValue accumulate(AccumulatorValue accumulator, SqlValue value, List<SqlValue> arguments, int direction, boolean partition,
            int index) {
        accumulator.setValue(value);
        return accumulator;
    }

    @Override
    public SqlValue finish(AccumulatorValue accumulator) throws Exception {
        List<Double> values = ((CollectingAccumulator) accumulator).getValues();
        ((CollectingAccumulator) accumulator).setResult(computeAverage(new FunctionContext(), new Object[] {
                distinct ? new ArrayList<Double>(new LinkedHashSet<Double>(values)) : values }));
        return accumulator;
    }

    @Override
    public int getType() {
        return type;
    }

    /** Computes the average of the numbers of a collection (NULL for none); an item that is no number counts as the default. */
    public static class Averager {
        public Object compute(Object values, double defaultValue) {
            List<?> list = (List<?>) values;
            double sum = 0;
            for (Object v : list) sum += v instanceof Number && !((Number) v).equals(Double.NaN) ? ((Number) v).doubleValue() : defaultValue;
            return list.isEmpty() ? null : sum / list.size();
        }
    }
}
