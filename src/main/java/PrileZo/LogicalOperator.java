package PrileZo;

/**
 * The operators that join two conditions.
 */
public enum LogicalOperator {
    And, Or
}
