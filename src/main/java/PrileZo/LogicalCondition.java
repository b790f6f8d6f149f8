package PrileZo;

/**
 * The name the engine's rules give two conditions joined by AND or OR; the parser builds these.
 */
public class LogicalCondition extends CompoundCriteria {
    public LogicalCondition(Expression left, LogicalOperator operator, Expression right) {
        super(left, operator, right);
    }
}
