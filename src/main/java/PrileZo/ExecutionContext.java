package PrileZo;

/**
 * What an engine piece runs with: the connection and the conversions of its values.
 */
public class ExecutionContext {
  protected final SalesforceConnection connection;

  public ExecutionContext(SalesforceConnection connection) {
    this.connection = connection;
  }

  public SalesforceConnection getConnection() {
    return connection;
  }

  public DateConverter getDateConverter() {
    return new DateConverter();
  }
}
