package PrileZo;

/**
 * The request of an Operation over the statement context it runs in. Its parameters are the
 * request's values, else the connection's properties of that name. Its attributes are the
 * connection, the statement's objects (such as the query) and the page provider that takes the
 * link of the next page. Its result holds the values of the last response read.
 */
public class OperationRequest {
    private final StatementContext context;
    private ServiceRequest result = new ServiceRequest();

    public OperationRequest(StatementContext context) {
        this.context = context;
    }

    public StatementContext getContext() {
        return context;
    }

    public String getParameter(String name) {
        String value = context.getString(name);
        return value != null ? value : context.getConnection().getProperty(name);
    }

    public Object getAttribute(String name) {
        if (name.equalsIgnoreCase("connection")) return context.getConnection();
        if (name.equalsIgnoreCase("pageprovider")) return context;
        return context.getObject(name);
    }

    public ServiceRequest getResult() {
        return result;
    }

    void setResult(ServiceRequest result) {
        this.result = result;
    }
}
