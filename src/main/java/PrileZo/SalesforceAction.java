package PrileZo;

/**
 * The base of the procedure operations that call Salesforce: the context they run in, the values
 * of the calls they make, and the session (server URL and id) the calls use.
 */
public abstract class SalesforceAction {
    protected ExecutionContext context;
    protected ValueSet parameters;
    protected String serverUrl;
    protected String sessionId;

    /** Takes the session of the context's connection, which logged in when it opened. */
    protected void login(ExecutionContext context) {
        this.context = context;
        this.parameters = context.newValueSet();
        this.serverUrl = context.getConnection().getServerUrl();
        this.sessionId = context.getConnection().getSessionId();
    }
}
