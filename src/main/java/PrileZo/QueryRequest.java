package PrileZo;

import java.util.Hashtable;

/**
 * A query the engine sends: the SELECT of one table with the statement's parameters, whether it
 * goes as SOQL as it is, and the cursors and mappings registered under names on it.
 */
public class QueryRequest {
    private final SelectQuery query;
    private final ParameterList params;
    private final Hashtable<String, Object> registered = new Hashtable<String, Object>();
    private boolean passthrough;

    public QueryRequest(SelectQuery query, ParameterList params) {
        this.query = query;
        this.params = params == null ? new ParameterList() : params;
    }

    public SelectQuery getQuery() {
        return query;
    }

    public ParameterList getParams() {
        return params;
    }

    public boolean isPassthrough() {
        return passthrough;
    }

    public void setPassthrough(boolean passthrough) {
        this.passthrough = passthrough;
    }

    /** No handlers walk the engine's row sources, so the walker is not kept. */
    public void setWalker(TreeWalker walker) {
    }

    /** A cursor registered on the request under the table's name; null when there is none. */
    public QueryCursor findNative(String name) {
        Object o = name == null ? null : registered.get(name.toLowerCase());
        return o instanceof QueryCursor ? (QueryCursor) o : null;
    }

    public void register(String name, Object value) {
        if (name != null && value != null) registered.put(name.toLowerCase(), value);
    }

    public Object getMapping(TableInfo table) {
        return registered.get(table.getName().toLowerCase());
    }
}
