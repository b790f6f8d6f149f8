package PrileZo;

/**
 * The name the statement wrapper gives the table lookups of a query.
 */
public class SelectHelper extends AliasParser {
}
