package PrileZo;

import java.util.List;

/**
 * The nodes of a WHERE that SOQL does not hold; its text is empty when there are none.
 */
public class QueryFilter {
    private final List<Object> nodes;

    public QueryFilter(List<Object> nodes) {
        this.nodes = nodes;
    }

    @Override
    public String toString() {
        return nodes.isEmpty() ? "" : nodes.size() + " condition(s) filtered by the driver";
    }
}
