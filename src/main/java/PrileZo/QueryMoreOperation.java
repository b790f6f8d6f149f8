package PrileZo;

/**
 * The next page of a query: SOAP queryMore with the request's query locator.
 */
public class QueryMoreOperation extends QueryOperation {
    @Override
    public void execute(StatementContext context) throws QueryException {
        read(context, call(context, "queryMore", "<queryLocator>" + PartnerSoap.escape(context.getString("querylocator")) + "</queryLocator>"));
    }
}
