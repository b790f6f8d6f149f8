package PrileZo;

/**
 * The context the SOQL builder translates a statement in, a ConnectionContext; the operations
 * create these.
 */
public class ReplicationEndpoint extends ConnectionContext {
    public ReplicationEndpoint(SalesforceConnection connection) {
        super(connection);
    }
}
