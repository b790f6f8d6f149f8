package PrileZo;

/**
 * The name the statement wrapper gives the context a statement is translated in.
 */
public class ConnectionContext extends QueryContext {
    public ConnectionContext(SalesforceConnection connection) {
        super(connection);
    }
}
