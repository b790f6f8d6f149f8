package PrileZo;

/**
 * A part of a query a row source lists.
 */
public class QueryPart {
}
