package PrileZo;

/**
 * The state a query runs in as its handlers and data cursors see it: the request of the
 * statement, the access restrictions of its tables and the fetch options (none).
 */
public class ReportContext extends EvaluationContext {
    protected final QueryRequest request;
    protected final Restrictions restrictions;

    public ReportContext(DatabaseConnection database, QueryRequest request, Restrictions restrictions) {
        super(database);
        this.request = request;
        this.restrictions = restrictions;
    }

    public QueryRequest getRequest() {
        return request;
    }

    public Restrictions getRestrictions() {
        return restrictions;
    }

    public Object getFetchOptions() {
        return null;
    }
}
