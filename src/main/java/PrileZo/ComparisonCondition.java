package PrileZo;

/**
 * A comparison as the GETDELETED check and the engine's rules read it: the operator as text and
 * the value compared with.
 */
public class ComparisonCondition extends Criteria {
  private final Expression left;
  private final String operator;
  private final Expression right;

  public ComparisonCondition(Expression left, String operator, Expression right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  public Expression getLeft() {
    return left;
  }

  public Expression getRight() {
    return right;
  }

  public String getOperator() {
    return operator;
  }

  public String getColumnName() {
    return left instanceof FieldExpression ? ((FieldExpression) left).getColumnName() : null;
  }

  /** The value compared with: the right side. */
  @Override
  public Expression getValue() {
    return right;
  }

  @Override
  public Object evaluate(EvaluationContext context, Frame frame) throws Exception {
    return new Comparison(left, Operator.fromText(operator), right).evaluate(context, frame);
  }
}
