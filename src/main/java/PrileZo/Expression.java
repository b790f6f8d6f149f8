package PrileZo;

import java.util.List;

/**
 * A node of a statement's expression tree: literals, column references, functions, lists,
 * subqueries and conditions. It is written to SOQL by the SOQL builder and evaluated over a row
 * where Salesforce cannot do the work.
 */
public abstract class Expression implements Cloneable {
  /** What the node stands for: itself, or the expression of a select item. */
  public Expression getValue() {
    return this;
  }

  /** The value of a constant expression; the null value otherwise. */
  public Value evaluate() {
    return Value.nullValue();
  }

  /** The value over one row: text, a list, or a Boolean for conditions. */
  public Object evaluate(EvaluationContext context, Frame frame) throws Exception {
    return evaluate().getObject();
  }

  public boolean isConstant() {
    return false;
  }

  public DataType getDataType() {
    return evaluate().getType();
  }

  /** The constant's text, or the default text when it is null. */
  public String toText(String defaultText) {
    return evaluate().asString(defaultText);
  }

  /** The format of numbers is plain, whatever the format given. */
  public String toText(String defaultText, Object format) {
    return toText(defaultText);
  }

  /** Adds the column references under this node to the list. */
  public void collectFields(List<FieldExpression> fields) {
  }

  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  protected void setChild(Expression e) {
  }
}
