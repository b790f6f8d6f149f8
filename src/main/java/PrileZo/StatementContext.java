package PrileZo;

import java.util.Hashtable;

/**
 * What an operation runs with: its request (getString), the objects of the statement (getObject:
 * statement, query, behavior, parameters, QueryPageBuffer), the row it is writing (setOutput,
 * commitRow) and where the rows go. An operation that has a further page announces it with
 * setNextPageLink; the statement then runs again with the link as its rows@next input.
 */
public class StatementContext extends ScriptContext implements PageProvider {
    private final StatementContext parent;
    private final ServiceRequest input;
    private final Hashtable<String, Object> objects;
    private final RequestPreparer sink;
    ServiceRequest output = new ServiceRequest();
    private String nextPage;

    public StatementContext(SalesforceConnection connection, ServiceRequest input, Hashtable<String, Object> objects, RequestPreparer sink) {
        super(connection);
        this.parent = null;
        this.input = input;
        this.objects = objects;
        this.sink = sink;
    }

    /** A context for an operation run within this one: the same objects and page link. */
    StatementContext(StatementContext parent, ServiceRequest input, RequestPreparer sink) {
        super(parent.connection);
        this.parent = parent;
        this.input = input;
        this.objects = parent.objects;
        this.sink = sink;
    }

    public String getString(String name) {
        return input.getValue(name);
    }

    @Override
    public ServiceRequest getInput() {
        return input;
    }

    @Override
    public Object getObject(String name) {
        return objects.containsKey(name) ? objects.get(name) : super.getObject(name);
    }

    public void setObject(String name, Object value) {
        if (value == null) objects.remove(name);
        else objects.put(name, value);
    }

    @Override
    public ServiceRequest getRow() {
        return output;
    }

    @Override
    public void setOutput(String name, String value) {
        output.setValue(name, value);
    }

    /** The statement the operation runs for. */
    public SqlStatement getStatement() {
        return (SqlStatement) getObject("statement");
    }

    /** setOutput for a value of any kind (its text). */
    public void setField(String name, Object value) {
        setOutput(name, value == null ? null : value.toString());
    }

    /** Hands the row written so far on, as commitRow does. */
    public void flush() throws QueryException {
        commitRow();
    }

    /** Hands the row written so far on, and starts the next one. */
    @Override
    public void commitRow() throws QueryException {
        ServiceRequest row = output;
        output = row.newRow();
        sink.prepareRequest(row);
    }

    void push(ServiceRequest row) throws QueryException {
        sink.prepareRequest(row);
    }

    public void runOperation(RequestOperation operation, ServiceRequest request) throws QueryException {
        operation.execute(new StatementContext(this, request, sink));
    }

    /** Runs the operation, its rows going into the batch. */
    public void runBatchedOperation(RequestOperation operation, ServiceRequest request, BulkBatch batch) throws QueryException {
        operation.execute(new StatementContext(this, request, batch::add));
    }

    @Override
    public ValueSet[] run(RequestOperation function, ValueSet input) throws QueryException {
        java.util.List<ValueSet> rows = new java.util.ArrayList<ValueSet>();
        function.execute(new StatementContext(this, (ServiceRequest) input, rows::add));
        return rows.toArray(new ValueSet[0]);
    }

    @Override
    public void runWithCallback(RequestOperation function, ValueSet input, RecordListener listener) throws QueryException {
        function.execute(new StatementContext(this, (ServiceRequest) input, row -> {
            try {
                listener.collectRecord(row);
            } catch (FunctionException e) {
                throw QueryException.of(e);
            }
        }));
    }

    public void setNextPageLink(String link) {
        if (parent != null) parent.setNextPageLink(link);
        else nextPage = link;
    }

    public String getNextPageLink() {
        return parent != null ? parent.getNextPageLink() : nextPage;
    }
}
