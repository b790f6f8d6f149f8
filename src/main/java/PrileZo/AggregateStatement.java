package PrileZo;

/**
 * A SELECT that aggregates (grouping or aggregate functions).
 */
public class AggregateStatement extends QuerySpecification {
}
