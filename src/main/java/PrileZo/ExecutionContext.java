package PrileZo;

/**
 * What an engine piece runs with: the connection and the conversions of its values. A procedure's
 * operation runs with its script's StatementContext, which answers the members below that read
 * the inputs and write the rows.
 */
public class ExecutionContext {
    protected final SalesforceConnection connection;
    /** Where the engine sends its queries; null outside the engine. */
    protected DatabaseConnection database;

    public ExecutionContext(SalesforceConnection connection) {
        this.connection = connection;
    }

    public ExecutionContext(DatabaseConnection database) {
        this(database.getConnection());
        this.database = database;
    }

    public DatabaseConnection getDatabase() {
        return database;
    }

    public ConnectionSettings getConnectionSettings() {
        return new ConnectionSettings(connection);
    }

    /** The request of a pushed query, with the parameters of the request it is made for. */
    public QueryRequest buildRequest(QueryRequest base, PushedQuery query, Object unused, Object fetchOptions) {
        return new QueryRequest((SelectQuery) query.getRowSource(), base == null ? null : base.getParams());
    }

    /** Nothing reads the requests back: each is opened as it is sent. */
    public void registerRequest(QueryRequest request) {
    }

    public QueryCursor openPushed(QueryRequest request, ParameterList params, int rowLimit) throws QueryException {
        return database.open(request, params, rowLimit);
    }

    public QueryCursor openRequest(QueryRequest request, int rowLimit, boolean forced) throws QueryException {
        return database.open(request, request.getParams(), rowLimit);
    }

    public SalesforceConnection getConnection() {
        return connection;
    }

    public DateConverter getDateConverter() {
        return new DateConverter();
    }

    /** The named object of the statement; "connection" and "logger" are the connection. */
    public Object getObject(String name) {
        return name.equalsIgnoreCase("connection") || name.equalsIgnoreCase("logger") ? connection : null;
    }

    /** The value of the request: an input of the procedure, or a value its script set. */
    public String getAttribute(String name) {
        return getInput() == null ? null : getInput().get(name);
    }

    public ValueSet getInput() {
        return null;
    }

    public ValueSet newValueSet() {
        return new ServiceRequest();
    }

    /** The row being written. */
    public ValueSet getRow() {
        return null;
    }

    public void setOutput(String name, String value) {
    }

    /** The columns of the rows are those the rows hold ("*"), whatever is given. */
    public void setOutputColumns(String columns) {
    }

    public void commitRow() throws FunctionException {
    }

    /** Runs the operation on the input and gives its rows. */
    public ValueSet[] run(RequestOperation function, ValueSet input) throws FunctionException {
        return new ValueSet[0];
    }
}
