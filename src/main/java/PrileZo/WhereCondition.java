package PrileZo;

/**
 * A condition of a WHERE clause.
 */
public abstract class WhereCondition extends Condition {
}
