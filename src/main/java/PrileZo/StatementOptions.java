package PrileZo;

import java.util.Hashtable;

/**
 * Runs the text of a statement as a command (DROP TABLE): the connection's settings, the text and
 * its parameters, the statement parsed from them in a query context (prepareStatement), and the
 * options its script runs with. execute checks the command may run (validate), then runs it.
 */
public abstract class StatementOptions {
    protected String sqlText;
    protected ParameterList sqlParameters = new ParameterList();
    protected ChangeStatement statement;
    protected ParameterList parameters = sqlParameters;
    protected Hashtable<String, Object> executionOptions = new Hashtable<String, Object>();
    protected boolean isWriteOperation = true;
    protected SalesforceConnection settings;
    private DatabaseConnection connection;

    public QueryResult execute(DatabaseConnection connection, String sqlText) throws Exception {
        this.connection = connection;
        this.sqlText = sqlText;
        settings = connection.getConnection();
        validate();
        return executeDrop();
    }

    /** Runs the command. */
    protected abstract QueryResult executeDrop() throws Exception;

    protected void validate() throws Exception {
    }

    protected DatabaseConnection getConnection() {
        return connection;
    }

    /** The statement of the context's text. */
    protected ChangeStatement prepareStatement(DatabaseConnection connection, QueryContext context) throws QueryException {
        return (ChangeStatement) SqlParser.parse(context.getText(), new ExecutionContext(connection.getConnection()), sqlParameters);
    }

    /** Empties the connection's cache of the org's schema (describeGlobal and describeSObject). */
    protected void resetSchemaCache() {
        connection.getConnection().clearMetadataCache();
    }
}
