package PrileZo;

import java.util.ArrayList;

/**
 * The groups of keys a join key column is matched against.
 */
public class KeyGroupList extends ArrayList<KeyGroup> {
}
