package PrileZo;

import java.util.List;
import java.util.Objects;

/**
 * A key of the engine's indexes: the values of a row's grouping key, or the range (column) of a
 * join key, which the key map of a joined table holds.
 */
public class IndexKey implements EvalResult {
    private final List<Object> values;
    private final KeyRange range;

    public IndexKey(List<Object> values) {
        this.values = values;
        this.range = null;
    }

    public IndexKey(KeyRange range) {
        this.values = null;
        this.range = range;
    }

    public KeyRange getRange() {
        return range;
    }

    public List<Object> getValues() {
        return values;
    }

    /** The keys a row is registered under: the key itself, once. */
    public IndexKey nextKey(boolean first) {
        return first ? this : null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IndexKey && (values == null ? this == other : values.equals(((IndexKey) other).values));
    }

    @Override
    public int hashCode() {
        return values == null ? System.identityHashCode(this) : Objects.hashCode(values);
    }
}
