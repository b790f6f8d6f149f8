package PrileZo;

import java.util.List;

/**
 * A comparison of two expressions: =, !=, &lt;, LIKE, IN, IS NULL and the rest.
 */
public class Comparison extends ComparisonCondition {
    protected Expression left;
    protected Expression right;
    protected Operator operator;
    protected String operatorText;

    public Comparison(Expression left, Operator operator, Expression right) {
        this(left, operator, operator.getText(), right);
    }

    /** The text is the operator as written ("&lt;&gt;" or "!="). */
    public Comparison(Expression left, Operator operator, String operatorText, Expression right) {
        this.left = left;
        this.operator = operator;
        this.operatorText = operatorText;
        this.right = right;
    }

    public Expression getLeftExpression() {
        return left;
    }

    @Override
    public Expression getLeft() {
        return left;
    }

    @Override
    public Expression getRight() {
        return right;
    }

    public Expression getRightExpression() {
        return right;
    }

    @Override
    public Operator getOperator() {
        return operator;
    }

    @Override
    public String getOperatorText() {
        return operatorText;
    }

    /** The column on the left, without its table alias; null when the left is no column. */
    @Override
    public String getColumnName() {
        return left instanceof FieldExpression ? ((FieldExpression) left).getColumnName() : null;
    }

    @Override
    public Criteria negate() {
        if (operator == Operator.LIKE) return new NotCriteria(this);
        Comparison c = (Comparison) clone();
        c.operator = operator.negated();
        c.operatorText = c.operator.getText();
        return c;
    }

    /** Evaluated as a ComparisonExpression: IN and NOT IN over the list's values or the subquery's rows; NULL is IN nothing. */
    @Override
    public Object evaluate(EvaluationContext context, Frame frame) throws Exception {
        if (operator == Operator.IN || operator == Operator.NOT_IN) {
            if (left.evaluate(context, frame) == null) return false;
            List<Expression> values = right instanceof SubqueryExpression ? ((SubqueryExpression) right).getValues(context) : ((ListValue) right).getItems();
            return new ComparisonExpression(left, operator, values).evaluate(context, frame);
        }
        return new ComparisonExpression(left, operator, right).evaluate(context, frame);
    }

    @Override
    public void collectFields(List<FieldExpression> fields) {
        left.collectFields(fields);
        right.collectFields(fields);
    }
}
