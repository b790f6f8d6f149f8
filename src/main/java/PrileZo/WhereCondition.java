package PrileZo;

/**
 * The name the statement wrapper gives a condition of a WHERE clause.
 */
public abstract class WhereCondition extends Condition {
}
