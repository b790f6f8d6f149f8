package PrileZo;

import java.util.Collection;
import java.util.List;

/**
 * Values under keys that may repeat, kept in the order of their keys.
 */
public interface SimpleMap<K, V> {
    void put(K key, V value);

    /** The value put under this very key. */
    V get(K key);

    List<K> keys();

    Collection<V> values();

    void clear();
}
