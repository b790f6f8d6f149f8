package PrileZo;

/**
 * The name the statements give their lists of nodes.
 */
public class ResultList<T> extends NodeList<T> {
}
