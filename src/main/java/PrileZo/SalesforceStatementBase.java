package PrileZo;

/**
 * The base of the operations that run a statement against Salesforce: the connection and
 * context, the request the operation builds, the parsed query and its SOQL builder
 * (parsingState), and running a request operation whose rows the subclass prepares.
 */
public abstract class SalesforceStatementBase {
    protected SalesforceConnection connection;
    protected SalesforceConnection logger;
    protected StatementContext currentContext;
    protected ServiceRequest request;
    protected ParsedQuery parsedQuery;
    protected QueryParser parsingState;
    protected MetadataQuery metadataQuery;
    protected boolean useInternalNames;
    protected boolean mapColumnLabels;
    protected boolean mapAliasColumns;
    protected boolean includeCompoundFields;

    /** The prefix of the service's names. */
    public String getPrefix() {
        return "";
    }

    protected void initialize(StatementContext context) {
        currentContext = context;
        connection = context.getConnection();
        logger = connection;
        request = new ServiceRequest();
        parsedQuery = (ParsedQuery) context.getObject("query");
        if (parsedQuery != null && parsedQuery.getQuerySpecification() != null) {
            parsingState = new QueryParser(new ReplicationEndpoint(connection), parsedQuery.getQuerySpecification(), null, mapColumnLabels, false);
        }
    }

    /** The metadata the statement asks for instead of rows, when it is such a statement. */
    protected void parseMetadataQuery() {
        metadataQuery = (MetadataQuery) currentContext.getObject("metadataquery");
    }

    /** Hands the SOQL builder of the query to the statement; true when the query joins tables. */
    protected boolean parseQuery() throws QueryException {
        currentContext.setObject("parsingState", parsingState);
        return parsingState.getJoin().getJoinCount() > 0;
    }

    /** Runs the operation on the request; each row it gives goes to the preparer. */
    protected void executeOperation(RequestOperation operation, RequestPreparer preparer) throws QueryException {
        StatementContext context = currentContext;
        operation.execute(new StatementContext(context, request, row -> {
            context.output = row;
            preparer.prepareRequest(row);
        }));
    }

    /** Gives the columns of the query as schema rows, from the offset on. */
    protected void returnMetadata(int offset) throws QueryException {
        ResultList<ResultRow> columns = parsedQuery.getQuerySpecification().getColumns();
        for (int i = offset; i < columns.size(); i++) {
            Column c = MetadataHelper.resolveColumn(connection, parsedQuery.getQuerySpecification().getTableName(), columns.get(i).getColumnName());
            currentContext.setOutput("@isschema", "true");
            currentContext.setOutput("ColumnName", columns.get(i).getName());
            currentContext.setOutput("DataTypeName", c == null ? "string" : c.getDataTypeName());
            currentContext.commitRow();
        }
    }

    /** Gives the rows of the page buffer from its position on. */
    protected void returnPageBuffer() throws QueryException {
        QueryPageBuffer buffer = (QueryPageBuffer) currentContext.getObject("QueryPageBuffer");
        for (; buffer.getPosition() < buffer.getRows().size(); buffer.setPosition(buffer.getPosition() + 1)) {
            String[] row = buffer.getRows().get(buffer.getPosition());
            for (int i = 0; i < row.length; i++) currentContext.setOutput(buffer.getColumns()[i], row[i]);
            currentContext.commitRow();
        }
    }

    /** The object's name as Salesforce spells it. The flag is not used. */
    public static String resolveTableName(boolean useInternalNames, DataConnection connection, String table) throws QueryException {
        return MetadataHelper.resolveEntityName(false, new ReplicationEndpoint((SalesforceConnection) connection), table);
    }

    /** The index of the object's Id column (0 when it has none). */
    public static int getKeyColumnIndex(boolean useInternalNames, ColumnSet columns) {
        for (int i = 0; i < columns.getCount(); i++) {
            if (columns.getColumn(i).isKey()) return i;
        }
        return 0;
    }

    /** The name the column is shown by when labels name the columns. */
    public static String getMappedName(ColumnInfo column) {
        return column.getAttribute("label");
    }
}
