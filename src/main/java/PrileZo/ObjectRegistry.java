package PrileZo;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The rows of the engine's groups under their keys (a null key for one group of all rows): the
 * first row registered under a key is the group's row.
 */
public interface ObjectRegistry {
    void register(IndexKey key, Row row);

    Row lookup(IndexKey key);

    Set<IndexKey> keys();

    Collection<GroupRow> values();

    boolean isEmpty();

    void clear();

    /** Drops the groups whose rows were emitted; all of them when the list is null. */
    void commit(List<?> emitted);
}
