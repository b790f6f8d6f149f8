package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * Slices whose rows are united: the rows of each slice in turn.
 */
public class UnitedSlices extends ArrayList<AbstractRowSource> implements SliceSet {
    @Override
    public List<AbstractRowSource> getSlices() {
        return this;
    }
}
