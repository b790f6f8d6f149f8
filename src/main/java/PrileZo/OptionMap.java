package PrileZo;

import java.util.Hashtable;

/**
 * Options given as names and values.
 */
public class OptionMap extends Hashtable<String, String> {
}
