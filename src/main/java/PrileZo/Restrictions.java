package PrileZo;

/**
 * The access restrictions of the tables a query reads (an AccessRestriction per table).
 * Salesforce restricts no object's queries so, so the driver has none.
 */
public class Restrictions {
    public Object getRestriction(TableInfo table) {
        return null;
    }

    /** The query of a vertically restricted table, in slices: none is run, so the caller runs the plain query. */
    public QueryCursor open(QueryRequest request, int rowLimit, ExecutionContext context, ConnectionSettings settings) {
        return null;
    }
}
