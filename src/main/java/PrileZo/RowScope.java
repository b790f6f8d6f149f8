package PrileZo;

/**
 * The scope of the rows of a row source.
 */
public class RowScope {
}
