package PrileZo;

import java.util.List;

/**
 * A column reference: an optional table alias and the column's path, which may go through
 * relationships (Owner.Name). Over a row it reads the record key of the path.
 */
public class FieldExpression extends ResultRow {
  protected String qualifier;
  protected String path;

  public FieldExpression(String qualifier, String path) {
    super(null, null);
    this.value = this;
    this.qualifier = qualifier;
    this.path = path;
  }

  @Override
  public String getColumnName() {
    return path;
  }

  @Override
  public String getTableAlias() {
    return qualifier;
  }

  /** Binds the reference to a table of the FROM clause, taking the alias off the path. */
  public void bind(TableAlias table, String qualifier, String path) {
    this.table = table;
    this.qualifier = qualifier;
    this.path = path;
  }

  @Override
  public Object evaluate(EvaluationContext context, Frame frame) {
    return frame.getField(path);
  }

  @Override
  public void collectFields(List<FieldExpression> fields) {
    fields.add(this);
  }
}
