package PrileZo;

/**
 * SELECT through the Bulk API 2.0 (UseBulkAPI with BulkAPIVersion=v2): the BulkQueryExecutor run
 * on a request over the statement's context.
 */
public class BulkV2QueryOperation extends BulkQueryExecutor implements RequestOperation {
    @Override
    public void execute(StatementContext context) throws QueryException {
        try {
            execute(new OperationRequest(context));
        } catch (ProviderException e) {
            throw new QueryException(e.getCode(), e.getMessage(), e);
        }
    }
}
