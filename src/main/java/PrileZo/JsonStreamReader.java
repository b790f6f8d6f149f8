package PrileZo;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON answer into rows for a RowHandler. A row path (/json/a/&#42;/b, '*' any member)
 * names the nodes that are rows; the elements of an array there are rows each, and a row path
 * that holds another is the scope of its rows rather than a row. A row has the values of its
 * node by member path (value.amount), and the values of the path mappings: the text, or the JSON,
 * of the node each mapping names, under the mapping's name.
 */
public class JsonStreamReader {
    private final ExecutionContext context;
    private Hashtable<String, String> pathMappings = new Hashtable<String, String>();
    private List<String> rowPaths;
    private RowHandler handler;

    public JsonStreamReader(ExecutionContext context) {
        this.context = context;
    }

    /** The flag is not used: a text that is not JSON is always refused. */
    public void setStrict(boolean strict) {
    }

    public void setPathMappings(Hashtable<String, String> pathMappings) {
        this.pathMappings = pathMappings;
    }

    public void setRowPaths(List<String> rowPaths) {
        this.rowPaths = rowPaths;
    }

    public void setHandler(RowHandler handler) {
        this.handler = handler;
    }

    /** Reads the text, handing each row to the handler as the context's current row. */
    public void parse(String json) throws FunctionException {
        JsonElement root;
        try {
            root = JsonParser.parseString(json);
        } catch (RuntimeException e) {
            throw new RequestException("", "The answer is not JSON: " + Strings.getMessage(e));
        }
        ServiceRequest mapped = new ServiceRequest();
        JsonNavigator navigator = new JsonNavigator();
        navigator.load(json);
        for (Map.Entry<String, String> m : pathMappings.entrySet()) {
            if (navigator.select(m.getKey())) mapped.setValue(m.getValue(), navigator.getText());
        }
        walk(root, "/json", mapped);
    }

    private void walk(JsonElement e, String path, ServiceRequest mapped) throws FunctionException {
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) walk(item, path, mapped);
        } else if (e.isJsonObject() && isRow(path)) {
            ServiceRequest row = mapped.copy();
            flatten(e, "", row);
            StatementContext statement = (StatementContext) context;
            ServiceRequest output = statement.output;
            statement.output = row;
            try {
                handler.readRow(context);
            } finally {
                statement.output = output;
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) walk(m.getValue(), path + "/" + m.getKey(), mapped);
        }
    }

    /** True when a row path, holding no other row path, names the path. */
    private boolean isRow(String path) {
        for (String rowPath : rowPaths) {
            String[] want = rowPath.split("/");
            String[] have = path.split("/");
            boolean match = want.length == have.length;
            for (int i = 0; match && i < want.length; i++) match = want[i].equals("*") || want[i].equals(have[i]);
            for (String other : rowPaths) match &= !other.startsWith(rowPath + "/");
            if (match) return true;
        }
        return false;
    }

    private static void flatten(JsonElement e, String prefix, ServiceRequest row) {
        for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
            JsonElement v = m.getValue();
            if (v.isJsonObject()) flatten(v, prefix + m.getKey() + ".", row);
            else row.setValue(prefix + m.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
    }
}
