package PrileZo;

/**
 * A SELECT used as a value: the right side of IN (SELECT ...). Salesforce runs it as a semi-join;
 * it is not evaluated on the client.
 */
public class SubqueryExpression extends Expression {
  private final QuerySpecification query;

  public SubqueryExpression(QuerySpecification query) {
    this.query = query;
  }

  public QuerySpecification getQuery() {
    return query;
  }

  @Override
  public Object evaluate(EvaluationContext context, Frame frame) throws Exception {
    throw new QueryException("", "A subquery that Salesforce does not run cannot be evaluated by the driver.");
  }
}
