/*
 * Keeps the engine's groups in a LinkedHashMap by IndexKey, so keys() and values() run in the
 * order each key was first registered. register adds a row only for a new key, lookup finds it,
 * and commit later drops the groups whose rows were emitted.
 */
package PrileZo;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * The engine's groups in the order their first rows came in.
 */
public class RowRegistry implements ObjectRegistry {
    private final LinkedHashMap<IndexKey, GroupRow> groups = new LinkedHashMap<IndexKey, GroupRow>();

    /** The context is not used: the keys compare themselves. */
    public RowRegistry(EvaluationContext context) {
    }

    @Override
    public void register(IndexKey key, Row row) {
        // A later row with an equal key is ignored, so the group keeps its first row; a row that
        // is not a GroupRow fails the cast.
        if (!groups.containsKey(key)) groups.put(key, (GroupRow) row);
    }

    @Override
    public Row lookup(IndexKey key) {
        return groups.get(key);
    }

    @Override
    public Set<IndexKey> keys() {
        return groups.keySet();
    }

    @Override
    public Collection<GroupRow> values() {
        return groups.values();
    }

    @Override
    public boolean isEmpty() {
        return groups.isEmpty();
    }

    @Override
    public void clear() {
        groups.clear();
    }

    @Override
    public void commit(List<?> emitted) {
        // A null list stands for every group, so all are dropped.
        if (emitted == null) {
            clear();
            return;
        }
        for (Iterator<GroupRow> i = groups.values().iterator(); i.hasNext();) {
            // Removing through the iterator keeps the loop valid; List.contains matches by equals,
            // so a group goes only when its current row is in the emitted list.
            if (emitted.contains(i.next().currentRow())) i.remove();
        }
    }
}
