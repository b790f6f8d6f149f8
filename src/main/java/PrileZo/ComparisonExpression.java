package PrileZo;

import java.util.List;

/**
 * Represents a comparison expression between two values.
 */
final class ComparisonExpression extends Condition {

	/* The left and right operands for the expression */
	private final Expression left, right;

	/* The values if list is provided */
	private final List<Expression> values;

	/* The operator of the comparison */
	private final Operator operator;

	/**
	 * Construct comparison expression.
	 * 
	 * @param left
	 *            th left operand.
	 * @param operator
	 *            the operator.
	 * @param right
	 *            the right operand.
	 */
	public ComparisonExpression(final Expression left, final Operator operator, final Expression right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
		// Binary form: values stays null, so IN and NOT_IN need the list constructor.
		this.values = null;
	}

	/**
	 * Construct comparison expression.
	 * 
	 * @param left
	 *            th left operand.
	 * @param operator
	 *            the operator.
	 * @param values
	 *            the values if a list is provided
	 */
	public ComparisonExpression(final Expression left, final Operator operator, final List<Expression> values) {
		this.left = left;
		this.operator = operator;
		this.right = null;
		// List form: right stays null, so only IN and NOT_IN can use it.
		this.values = values;
	}

	@Override
	public Object evaluate(final EvaluationContext context, final Frame frame) throws Exception {
		// The left operand is evaluated once, however many list values follow.
		Object leftValue = left.evaluate(context, frame);

		if (this.operator == Operator.IN) {
			// Stops at the first equal value; later values are not evaluated. An empty list gives
			// false for IN and true for NOT_IN.
			for (int i = 0; i < values.size(); i++) {
				if (context.getComparer().compare(leftValue, values.get(i).evaluate(context, frame), Operator.EQUAL)) {
					return true;
				}
			}

			return false;
		} else if (this.operator == Operator.NOT_IN) {
			for (int i = 0; i < values.size(); i++) {
				if (context.getComparer().compare(leftValue, values.get(i).evaluate(context, frame), Operator.EQUAL)) {
					return false;
				}
			}

			return true;
		}

		else {

			Object rightValue = right.evaluate(context, frame);
			return context.getComparer().compare(leftValue, rightValue, this.operator);
		}
	}

	@Override
	public ResultType getResultType(final EvaluationContext context) throws Exception {
		return ResultType.BOOLEAN;
	}
}
