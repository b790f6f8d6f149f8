package PrileZo;

/**
 * The rows of a window function in sort order (a SortedSimpleMap).
 */
public class OrderedSimpleMap<K extends Comparable<? super K>, V> extends SortedSimpleMap<K, V> {
    public OrderedSimpleMap(EvaluationContext context) {
        super(context);
    }
}
