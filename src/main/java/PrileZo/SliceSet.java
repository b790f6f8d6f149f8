package PrileZo;

import java.util.List;

/**
 * The queries one query is split into, run together as one cursor.
 */
public interface SliceSet {
    boolean add(AbstractRowSource slice);

    List<AbstractRowSource> getSlices();
}
