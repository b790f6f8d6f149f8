package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * A function call: its name and arguments. The SOQL builder writes the SOQL functions; aggregates
 * extend it.
 */
public class FunctionExpression extends Expression {
  private final String name;
  private final List<Expression> arguments;

  public FunctionExpression(String name, List<Expression> arguments) {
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
