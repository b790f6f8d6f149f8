package PrileZo;

/**
 * Two conditions joined by AND or OR, as the parser and the engine's rules build them.
 */
public class LogicalCondition extends CompoundCriteria {
    public LogicalCondition(Expression left, LogicalOperator operator, Expression right) {
        super(left, operator, right);
    }
}
