package PrileZo;

/**
 * What a statement is translated in: the connection, its options and log, the number format,
 * and the check of subqueries the SOQL builder asks for. ConnectionContext and
 * ReplicationEndpoint are the names the statement wrapper and the SOQL builder give it.
 */
public class QueryContext {
  protected final SalesforceConnection connection;
  private String text;

  public QueryContext(SalesforceConnection connection) {
    this.connection = connection;
  }

  /** The context of a statement's text; the parameters and the parent are kept for the callers' shape. */
  public QueryContext(String text, ParameterList parameters, SalesforceConnection connection, QueryContext parent) {
    this(connection);
    this.text = text;
  }

  /** The statement's text. */
  public String getText() {
    return text;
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

  public void logWarning(String message) {
    connection.log(message, 2);
  }

  public void logWarning(String message, int level) {
    connection.log(message, level);
  }

  public NumberParser getFormatter() {
    return new NumberParser();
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
