package PrileZo;

/**
 * The logical operators AND and OR as constants, as the SOQL builder compares them.
 */
public final class LogicOp {
    public static final LogicalOperator And = LogicalOperator.And;
    public static final LogicalOperator Or = LogicalOperator.Or;

    private LogicOp() {
    }
}
