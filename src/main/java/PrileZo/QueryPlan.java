package PrileZo;

/**
 * The queries the engine pushes to Salesforce for one table: one, or several slices run
 * together.
 */
public class QueryPlan {
    private final PushedQuery[] queries;

    public QueryPlan(PushedQuery... queries) {
        this.queries = queries;
    }

    public PushedQuery[] getQueries() {
        return queries;
    }

    /** A plan whose cursor must give its columns before its rows: none. */
    public boolean requiresSchema() {
        return false;
    }
}
