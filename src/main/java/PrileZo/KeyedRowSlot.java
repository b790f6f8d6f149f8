package PrileZo;

/**
 * A row registered under the key of its group (GROUP BY): the first row of a group holds the
 * group's values and the accumulators of its aggregates. The empty row an aggregate without
 * GROUP BY starts from (id 0) makes an empty group.
 */
public class KeyedRowSlot extends RowSlot implements GroupRow {
    /** The flag and the key (the registry holds it) are not used. */
    public KeyedRowSlot(int id, boolean flag, IndexKey key) {
        super(id);
    }

    @Override
    public boolean isEmpty() {
        return getId() == 0;
    }

    @Override
    public void advance() {
    }

    @Override
    public Node currentRow() {
        return this;
    }
}
