package PrileZo;

/**
 * A subquery handed to the query check.
 */
public class SubqueryInput {
    private final RowSource query;

    public SubqueryInput(RowSource query) {
        this.query = query;
    }

    public RowSource getQuery() {
        return query;
    }
}
