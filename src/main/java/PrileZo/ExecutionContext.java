package PrileZo;

/**
 * What an engine piece runs with: the connection and the conversions of its values.
 */
public class ExecutionContext {
  protected final SalesforceConnection connection;
  /** Where the engine sends its queries; null outside the engine. */
  protected DatabaseConnection database;
  private QueryRequest lastRequest;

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

  public DateRangeContext getDateRangeContext() {
    return new DateRangeContext(connection);
  }

  /** The request of a pushed query, with the parameters of the request it is made for. */
  public QueryRequest buildRequest(QueryRequest base, PushedQuery query, Object unused, Object fetchOptions) {
    return new QueryRequest((SelectQuery) query.getRowSource(), base == null ? null : base.getParams());
  }

  /** Keeps the request the engine sends last. */
  public void registerRequest(QueryRequest request) {
    lastRequest = request;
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
}
