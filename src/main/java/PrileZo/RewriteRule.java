package PrileZo;

import java.util.List;

/**
 * A rule that rewrites a query before the engine runs it; the rule after it (next) runs on the
 * result. What fails goes into the errors.
 */
public abstract class RewriteRule {
    protected final RewriteRule next;
    protected final List<Exception> errors;

    protected RewriteRule(RewriteRule next, List<Exception> errors) {
        this.next = next;
        this.errors = errors;
    }

    public abstract void rewrite(QueryNode query, QueryContext context) throws Exception;
}
