package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the operations that read the records of one object in a date window (GETDELETED):
 * the statement's context and table, the connection's settings, the request of the step it runs,
 * the window the statement's WHERE gives (range), the records of the last run (cache) and where
 * the rows go (recordWriter). execute hands the subclass a builder that runs its steps.
 */
public abstract class BaseSalesforceQuery implements RequestOperation {
    protected StatementContext context;
    protected TableAlias baseTable;
    protected QueryContext settings;
    protected ServiceRequest params;
    protected QueryStatementWrapper range;
    protected final List<ServiceRequest> cache = new ArrayList<ServiceRequest>();
    protected StatementContext recordWriter;

    /** Runs the query's steps with the builder. */
    public abstract void queryDeleted(QueryBuilder builder) throws FunctionException;

    @Override
    public void execute(StatementContext context) throws QueryException {
        this.context = context;
        recordWriter = context;
        settings = new ReplicationEndpoint(context.getConnection());
        baseTable = context.getStatement().getDefaultTarget();
        try {
            queryDeleted(new BatchedQueryBuilder(context, cache, recordWriter));
        } catch (FunctionException e) {
            throw QueryException.of(e);
        }
    }

    /** The request of the steps (the next page's link passed on) and the window of the statement. */
    protected void prepareQuery(QueryBuilder builder) {
        params = new ServiceRequest();
        params.setValue("rows@next", context.getString("rows@next"));
        range = new QueryStatementWrapper(settings, context.getStatement(), false);
    }

    /** The object's name as Salesforce spells it. The table is not used. */
    protected static String resolveName(TableAlias table, QueryContext settings, String name) {
        return MetadataHelper.resolveEntityName(false, settings, name);
    }
}
