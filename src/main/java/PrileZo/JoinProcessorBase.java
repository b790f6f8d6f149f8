package PrileZo;

import java.util.List;

/**
 * A rule over the joins of a query. The nested join applies to joins that SOQL cannot take as
 * relationships of the main table (FromClause.lookups), which the engine joins itself.
 */
public abstract class JoinProcessorBase {
    protected final JoinKind kind;
    protected final QueryContext context;
    protected final List<Exception> errors;

    protected JoinProcessorBase(JoinKind kind, QueryContext context, List<Exception> errors) {
        this.kind = kind;
        this.context = context;
        this.errors = errors;
    }

    protected abstract void processNode(JoinNode node);

    protected abstract boolean matchesNode(JoinNode node);

    protected boolean isMatch(JoinNode node) {
        try {
            return !node.getJoins().isEmpty() && FromClause.lookups((SelectQuery) node, context.getConnection()) == null;
        } catch (QueryException e) {
            errors.add(e);
            return false;
        }
    }

    public void apply(JoinNode node) {
        if (matchesNode(node)) processNode(node);
    }
}
