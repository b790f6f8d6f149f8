package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * A function call: its name and arguments. Like a column, it is an item a condition can compare
 * (CALENDAR_YEAR(CreatedDate) = 2024); the SOQL builder writes the SOQL functions; aggregates
 * extend it.
 */
public class FunctionExpression extends ResultRow {
  private final String name;
  private final List<Expression> arguments;

  public FunctionExpression(String name, List<Expression> arguments) {
    super(null, null);
    this.value = this;
    this.name = name;
    this.arguments = arguments == null ? new ArrayList<Expression>() : arguments;
  }

  public String getFunctionName() {
    return name;
  }

  protected List<Expression> getArguments() {
    return arguments;
  }

  @Override
  public Object evaluate(EvaluationContext context, Frame frame) throws Exception {
    throw new QueryException("", "The function " + name + " cannot be evaluated by the driver.");
  }

  @Override
  public void collectFields(List<FieldExpression> fields) {
    for (Expression e : arguments) e.collectFields(fields);
  }
}
