package PrileZo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Rows under sort keys, in key order; rows of equal keys keep the order they came in.
 */
public class SortedSimpleMap<K extends Comparable<? super K>, V> implements SimpleMap<K, V> {
    private final List<K> keys = new ArrayList<K>();
    private final List<V> values = new ArrayList<V>();

    /** The context is not used: the keys compare themselves. */
    public SortedSimpleMap(EvaluationContext context) {
    }

    @Override
    public void put(K key, V value) {
        int i = keys.size();
        while (i > 0 && keys.get(i - 1).compareTo(key) > 0) i--;
        keys.add(i, key);
        values.add(i, value);
    }

    @Override
    public V get(K key) {
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i) == key) return values.get(i);
        }
        return null;
    }

    @Override
    public List<K> keys() {
        return keys;
    }

    @Override
    public Collection<V> values() {
        return values;
    }

    @Override
    public void clear() {
        keys.clear();
        values.clear();
    }
}
