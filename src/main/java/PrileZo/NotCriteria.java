/*
 * Negates one wrapped condition: evaluating it inverts the operand's truth, negating it again
 * gives back the operand, and field collection is passed straight to the operand.
 */
package PrileZo;

import java.util.List;

/**
 * NOT over a condition that has no negated operator of its own (LIKE).
 */
public class NotCriteria extends Criteria {
    private final Expression operand;

    public NotCriteria(Expression operand) {
        this.operand = operand;
    }

    public Expression getOperand() {
        return operand;
    }

    @Override
    public Criteria negate() {
        // A double NOT cancels out by returning the operand itself, which is cast to Criteria.
        return (Criteria) operand;
    }

    @Override
    public Object evaluate(EvaluationContext context, Frame frame) throws Exception {
        return !isTrue(operand.evaluate(context, frame));
    }

    @Override
    public void collectFields(List<FieldExpression> fields) {
        operand.collectFields(fields);
    }
}
