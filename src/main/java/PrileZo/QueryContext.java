package PrileZo;

/**
 * What a statement is translated in: the connection, its options and log, the number format,
 * and the check of subqueries the SOQL builder asks for. Its subclasses ConnectionContext and
 * ReplicationEndpoint are the contexts of the statement wrapper and the SOQL builder. A reader
 * run in a statement context (the Bulk API 1.0 query) reads its request and the statement's
 * objects through it, hands over its pages of rows and starts its workers.
 */
public class QueryContext {
    protected final SalesforceConnection connection;
    private String text;
    /** The statement context of the operation run in this context, if any. */
    private StatementContext statement;

    public QueryContext(SalesforceConnection connection) {
        this.connection = connection;
    }

    /** The context of a statement's text; the parameters and the parent are not used. */
    public QueryContext(String text, ParameterList parameters, SalesforceConnection connection, QueryContext parent) {
        this(connection);
        this.text = text;
    }

    /** The statement's text. */
    public String getText() {
        return text;
    }

    /** The context of an operation that runs in the statement context. */
    public QueryContext(StatementContext statement) {
        this(statement.getConnection());
        this.statement = statement;
    }

    /** The operation's request value, else the connection's property of the name. */
    public String getString(String name) {
        String value = statement.getString(name);
        return value != null ? value : connection.getProperty(name);
    }

    /** Value number index (from 0) of the multi-valued name. */
    public String getString(String name, int index) {
        return statement.getString(name + "#" + (index + 1));
    }

    public int getCount(String name) {
        int count = 0;
        while (getString(name, count) != null) count++;
        return count;
    }

    /** The connection, or the statement's object of the name. */
    public Object getObject(String name) {
        return name.equalsIgnoreCase("connection") ? connection : statement.getObject(name);
    }

    public StatementContext getEnvironment() {
        return statement;
    }

    /** Gives the rows of the statement's page buffer as rows of the statement, and drops them. */
    public void notifyPageReady() throws QueryException {
        QueryPageBuffer buffer = (QueryPageBuffer) getObject("QueryPageBuffer");
        for (String[] row : buffer.getRows()) {
            for (int i = 0; i < row.length; i++) statement.setOutput(buffer.getColumns()[i].replace('.', '_'), row[i]);
            statement.commitRow();
        }
        buffer.getRows().clear();
    }

    /** Runs the task on a worker thread; the environment is the statement context it works for. */
    public WorkerTask startWorker(BulkResultDownloader task, StatementContext environment) {
        return new WorkerTask(task);
    }

    public SalesforceConnection getConnection() {
        return connection;
    }

    public SalesforceConnection getSession() {
        return connection;
    }

    public SalesforceConnection getLogger() {
        return connection;
    }

    public String getOption(String name) {
        return connection.getProperty(name);
    }

    public String getSetting(String name) {
        return getOption(name);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return connection.getBooleanProperty(name, defaultValue);
    }

    public void logWarning(String message, int level) {
        connection.log(message, level);
    }

    public Strings getFormatter() {
        return new Strings();
    }

    public QueryContext getQueryValidator() {
        return this;
    }

    /** Complete when SOQL can hold the whole subquery, Partial otherwise. */
    public ValidationRequest validate(ValidationRequest request) throws QueryException {
        QueryParser parser = new QueryParser((ConnectionContext) this, (SelectStatement) request.getInput().getQuery(), null, false, false);
        request.setStatus(parser.isComplete() ? ValidationStatus.Complete : ValidationStatus.Partial);
        return request;
    }
}
