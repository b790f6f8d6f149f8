package PrileZo;

/**
 * A condition among the select list's operators: when it holds (TrueResult) the row is done.
 */
public interface ConditionOperator extends FilterOperator {
}
