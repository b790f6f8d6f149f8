package PrileZo;

/**
 * Runs the steps of a query operation in its context: the objects it sets are the statement's
 * (the query a step reads), and the rows of a step go where the operation's rows go.
 */
public class QueryBuilder {
    protected final StatementContext context;

    public QueryBuilder(StatementContext context) {
        this.context = context;
    }

    public void set(String name, Object value) {
        context.setObject(name, value);
    }

    public void run(RequestOperation step, ServiceRequest params) throws QueryException {
        context.runOperation(step, params);
    }
}
