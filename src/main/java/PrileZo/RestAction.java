package PrileZo;

/**
 * A procedure's operation that calls a REST API of Salesforce.
 */
public abstract class RestAction extends SalesforceAction {
    /** The executor that sends the request and hands its JSON answer to the reader. */
    public static RequestExecutor createExecutor(RestRequest request, JsonStreamReader reader, ExecutionContext context) {
        return new RequestExecutor(request, reader);
    }
}
