package PrileZo;

/**
 * A condition of a WHERE or HAVING clause as the parser builds it and the SOQL builder reads it.
 */
public abstract class Criteria extends WhereCondition {
    /** The condition that holds where this one does not. */
    public Criteria negate() {
        return new NotCriteria(this);
    }

    /** True when the value of a condition over a row is true. */
    static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value);
    }
}
