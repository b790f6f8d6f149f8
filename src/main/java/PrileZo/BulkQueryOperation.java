package PrileZo;

/**
 * SELECT through the Bulk API 1.0 (UseBulkAPI): the BulkQueryReader run in the statement's
 * context, with a page buffer and state store of its own; its pages become the statement's rows.
 */
public class BulkQueryOperation extends BulkQueryReader implements RequestOperation {
    @Override
    public void execute(StatementContext context) throws QueryException {
        context.setObject("QueryPageBuffer", new PageBuffer());
        context.setObject("statestore", new StateStore());
        try {
            startQuery(new QueryContext(context));
        } catch (QueryException e) {
            throw e;
        } catch (FunctionException e) {
            throw new QueryException(e.getCode(), e.getMessage(), e);
        }
    }
}
