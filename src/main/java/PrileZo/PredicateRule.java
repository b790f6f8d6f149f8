package PrileZo;

import java.util.List;

/**
 * A rule over the conditions of a query (WHERE and HAVING); it applies to a query that has one.
 */
public abstract class PredicateRule {
    protected final PredicateMode mode;
    protected final QueryContext context;
    protected final List<Exception> errors;

    protected PredicateRule(PredicateMode mode, QueryContext context, List<Exception> errors) {
        this.mode = mode;
        this.context = context;
        this.errors = errors;
    }

    protected abstract void processRule(QueryNode query);

    protected abstract boolean isRuleApplicable(QueryNode query);

    /** A query with a WHERE or a HAVING. */
    protected boolean canProcess(QueryNode query) {
        return query.getWhere() != null || query instanceof SelectRowSource && ((SelectRowSource) query).getHaving() != null;
    }

    public void apply(QueryNode query) {
        if (isRuleApplicable(query)) processRule(query);
    }
}
