package PrileZo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A parenthesized list of expressions: a row value "(a, b)" in SQL. As the ORDER BY of the
 * engine (descending flags given) it gives the sort key of a row: the values its items' frame
 * starts point at.
 */
public class ExpressionList extends Expression {
  private final Expression[] items;
  private boolean[] descending;

  public ExpressionList(Expression[] items) {
    this.items = items;
  }

  /** The ORDER BY of the engine over its items, with their directions. */
  public ExpressionList(List<Expression> items, boolean[] descending) {
    this(items.toArray(new Expression[0]));
    this.descending = descending;
  }

  public List<Expression> getItems() {
    return Arrays.asList(items);
  }

  @Override
  public EvalResult evaluateBuffered(DataRow row) throws Exception {
    List<Object> values = new ArrayList<Object>();
    for (Expression e : items) values.add(((Row) row).get(e.getFrameStart()).getValue());
    return new JoinKey(values, descending);
  }

  /** Binds the items the key computes; those of the select list are bound already. */
  @Override
  public void prepare(Scope query) throws Exception {
    for (Expression e : items) e.initialize(query);
  }

  @Override
  public void collectFields(List<FieldExpression> fields) {
    for (Expression e : items) e.collectFields(fields);
  }
}
