package PrileZo;

import java.util.List;

/**
 * The key of a row of a table of rows: its values.
 */
public class NodeKey {
    private final List<Object> values;

    public NodeKey(List<Object> values) {
        this.values = values;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NodeKey && values.equals(((NodeKey) other).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
