package PrileZo;

/**
 * A key a join key column must equal: the column of the joined row (the target's range).
 */
public class KeyGroupEntry {
    private final IndexKey target;

    public KeyGroupEntry(IndexKey target) {
        this.target = target;
    }

    public IndexKey getTarget() {
        return target;
    }
}
