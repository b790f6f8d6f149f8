package PrileZo;

/**
 * The name the SOQL builder gives the context a statement is translated in; the operations
 * create these.
 */
public class ReplicationEndpoint extends ConnectionContext {
    public ReplicationEndpoint(SalesforceConnection connection) {
        super(connection);
    }
}
