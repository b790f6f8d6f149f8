package PrileZo;

import java.util.ArrayList;

/**
 * A list of the nodes of a statement (columns, joins, sort items).
 */
public class NodeList<T> extends ArrayList<T> {
}
