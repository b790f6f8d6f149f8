package PrileZo;

import java.util.List;

/**
 * Marks a query whose joins the engine runs as nested joins (flagged): each table is then read
 * by its own query and the rows are joined by the engine.
 */
public class NestedJoinStep extends RewriteRule {
    public NestedJoinStep(RewriteRule next, List<Exception> errors) {
        super(next, errors);
    }

    public void process(AbstractRowSource query, QueryContext context) {
        try {
            rewrite(query, context);
        } catch (Exception e) {
            errors.add(e);
        }
    }

    @Override
    public void rewrite(QueryNode query, QueryContext context) throws Exception {
        ((AbstractRowSource) query).setFlagged(true);
        if (next != null) next.rewrite(query, context);
    }
}
