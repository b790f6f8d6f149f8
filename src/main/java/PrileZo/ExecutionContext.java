package PrileZo;

/**
 * What an engine piece runs with: the connection and the conversions of its values. A procedure's
 * operation runs with its script's StatementContext, which answers the members below that read
 * the inputs and write the rows.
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
