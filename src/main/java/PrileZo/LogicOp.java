package PrileZo;

/**
 * The name the SOQL builder gives the logical operators.
 */
public final class LogicOp {
    public static final LogicalOperator And = LogicalOperator.And;
    public static final LogicalOperator Or = LogicalOperator.Or;

    private LogicOp() {
    }
}
