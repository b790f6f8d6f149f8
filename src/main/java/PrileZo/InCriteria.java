package PrileZo;

/**
 * IN or NOT IN over a list of values or a subquery.
 */
public class InCriteria extends Comparison {
    public InCriteria(Expression left, Operator operator, Expression right) {
        super(left, operator, right);
    }

    /** The subquery on the right; null for a list of values. */
    public QuerySpecification getSubquery() {
        return right instanceof SubqueryExpression ? ((SubqueryExpression) right).getQuery() : null;
    }
}
