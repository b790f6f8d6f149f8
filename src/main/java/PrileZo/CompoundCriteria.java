/*
 * Holds two conditions and the operator that joins them. evaluate short-circuits over a row,
 * negate applies De Morgan's law, and collectFields gathers the fields of both sides.
 */
package PrileZo;

import java.util.List;

/**
 * Two conditions joined by AND or OR.
 */
public class CompoundCriteria extends Criteria {
    protected final Expression left;
    protected final LogicalOperator logic;
    protected final Expression right;

    public CompoundCriteria(Expression left, LogicalOperator logic, Expression right) {
        this.left = left;
        this.logic = logic;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    public LogicalOperator getLogic() {
        return logic;
    }

    public LogicalOperator getOperator() {
        return logic;
    }

    @Override
    public Criteria negate() {
        // NOT (a AND b) becomes NOT a OR NOT b, and the reverse. Both sides must be Criteria, or
        // the casts throw ClassCastException.
        return new LogicalCondition(((Criteria) left).negate(),
                logic == LogicalOperator.And ? LogicalOperator.Or : LogicalOperator.And, ((Criteria) right).negate());
    }

    @Override
    public Object evaluate(EvaluationContext context, Frame frame) throws Exception {
        boolean first = isTrue(left.evaluate(context, frame));
        // A true left side decides OR and a false one decides AND, so the right side is then not
        // evaluated; for example, false AND x returns false at once.
        if (first == (logic == LogicalOperator.Or)) return first;
        return isTrue(right.evaluate(context, frame));
    }

    @Override
    public void collectFields(List<FieldExpression> fields) {
        left.collectFields(fields);
        right.collectFields(fields);
    }
}
