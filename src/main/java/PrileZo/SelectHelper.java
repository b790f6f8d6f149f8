package PrileZo;

/**
 * The table lookups of a query (those of AliasParser), as the statement wrapper uses them.
 */
public class SelectHelper extends AliasParser {
}
