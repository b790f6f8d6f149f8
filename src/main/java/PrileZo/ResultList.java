package PrileZo;

/**
 * A list of the nodes of a statement, such as its select list.
 */
public class ResultList<T> extends NodeList<T> {
}
