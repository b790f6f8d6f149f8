package PrileZo;

/**
 * A row of the engine with the id it was read with (from 1; 0 for the empty row of an outer
 * join).
 */
public class RowSlot extends BaseRow {
    private final int id;

    public RowSlot(int id) {
        super(8);
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }
}
