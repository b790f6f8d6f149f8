package PrileZo;

/**
 * The name the window functions give their rows in sort order.
 */
public class OrderedSimpleMap<K extends Comparable<? super K>, V> extends SortedSimpleMap<K, V> {
    public OrderedSimpleMap(EvaluationContext context) {
        super(context);
    }
}
