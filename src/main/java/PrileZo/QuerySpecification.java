package PrileZo;

/**
 * A SELECT as the parser builds it (one query block).
 */
public class QuerySpecification extends SelectStatement {
}
