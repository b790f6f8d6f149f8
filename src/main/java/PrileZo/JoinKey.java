package PrileZo;

import java.util.List;

/**
 * The sort key the join cursor orders its output by (ORDER BY).
 */
public class JoinKey extends RowKey {
    public JoinKey(List<Object> values, boolean[] descending) {
        super(values, descending);
    }
}
