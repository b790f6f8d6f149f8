package PrileZo;

import java.util.LinkedHashMap;

/**
 * The join keys of a joined table: each key column of the table (its range in the table's row)
 * with the groups of the columns of the rows joined to it that it must equal (their ranges in
 * the joined row). Empty when the join has no equality to hash on.
 */
public class KeyMap extends LinkedHashMap<IndexKey, KeyGroupList> {
    private final Scope context;

    public KeyMap(Scope context) {
        this.context = context;
    }

    public Scope getContext() {
        return context;
    }
}
