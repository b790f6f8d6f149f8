package PrileZo;

/**
 * A comparison as the GETDELETED check and the engine's rules read it: its sides, its operator
 * (as written: getOperatorText) and the value compared with, the right side. Comparison is the
 * kind the parser builds.
 */
public abstract class ComparisonCondition extends Criteria {
    public abstract Expression getLeft();

    public abstract Expression getRight();

    public abstract Operator getOperator();

    public abstract String getOperatorText();

    public abstract String getColumnName();

    /** The value compared with: the right side. */
    @Override
    public Expression getValue() {
        return getRight();
    }
}
