package PrileZo;

/**
 * An operator of the select list that gives no output column.
 */
public interface SkipOperator extends FilterOperator {
}
