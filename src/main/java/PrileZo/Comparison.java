package PrileZo;

import java.util.List;

/**
 * A comparison of two expressions: =, !=, &lt;, LIKE, IN, IS NULL and the rest.
 */
public class Comparison extends Criteria {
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

  public Expression getRightExpression() {
    return right;
  }

  public Operator getOperator() {
    return operator;
  }

  public String getOperatorText() {
    return operatorText;
  }

  /** The column on the left, without its table alias; null when the left is no column. */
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

  @Override
  public Object evaluate(EvaluationContext context, Frame frame) throws Exception {
    Object value = left.evaluate(context, frame);
    if (operator == Operator.IN || operator == Operator.NOT_IN) {
      if (value == null) return false;
      boolean found = false;
      for (Object item : (List<?>) right.evaluate(context, frame)) {
        found |= context.getComparer().compare(value, item, Operator.EQUAL);
      }
      return found != (operator == Operator.NOT_IN);
    }
    return context.getComparer().compare(value, right.evaluate(context, frame), operator);
  }

  @Override
  public void collectFields(List<FieldExpression> fields) {
    left.collectFields(fields);
    right.collectFields(fields);
  }
}
