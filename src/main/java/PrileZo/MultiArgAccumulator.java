package PrileZo;

import java.util.List;

/**
 * The state of STRING_AGG(value, separator): the values' text joined by the separator (the last
 * argument; a comma without one).
 */
public class MultiArgAccumulator extends AccumulatorValue {
    public MultiArgAccumulator() {
        super(null);
    }

    public void add(SqlValue v, List<SqlValue> arguments, Scope context) {
        String separator = ",";
        for (SqlValue a : arguments == null ? List.<SqlValue>of() : arguments) if (a != null && !a.isNull()) separator = text(a.getObject());
        setValue(value == null ? text(v.getObject()) : value + separator + text(v.getObject()));
        increment();
    }

    @Override
    public SequenceValue copy() {
        return copyInto(new MultiArgAccumulator());
    }
}
