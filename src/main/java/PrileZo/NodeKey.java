package PrileZo;

import java.util.List;

/**
 * The key of a row of a table of rows: its values.
 */
public class NodeKey extends IndexKey {
    public NodeKey(List<Object> values) {
        super(values);
    }
}
