package PrileZo;

/**
 * The context the statement wrapper translates a statement in: a QueryContext over the connection.
 */
public class ConnectionContext extends QueryContext {
    public ConnectionContext(SalesforceConnection connection) {
        super(connection);
    }
}
