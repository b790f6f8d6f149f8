package PrileZo;

import java.util.ArrayList;

/**
 * A group of the keys a join key column is matched against.
 */
public class KeyGroup extends ArrayList<KeyGroupEntry> {
}
