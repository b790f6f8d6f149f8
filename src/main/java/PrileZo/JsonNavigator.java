package PrileZo;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import java.util.ArrayList;

/**
 * Reads a JSON text by paths: /json is the root, then member names or array positions ([1] the
 * first). A strict navigator refuses a path that names no node; otherwise it selects nothing.
 */
public class JsonNavigator {
    private JsonElement root = JsonNull.INSTANCE;
    private JsonElement current = root;
    private boolean strict;

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /** Loads the text; a text that is not JSON gives an empty document. */
    public void load(String json) {
        try {
            root = JsonParser.parseString(json);
        } catch (RuntimeException e) {
            root = JsonNull.INSTANCE;
        }
        current = root;
    }

    /** Selects the node at the path; false when there is none. */
    public boolean select(String path) {
        JsonElement e = root;
        String[] parts = path.split("/");
        for (int i = 2; i < parts.length && e != null; i++) e = child(e, parts[i]);
        if (e == null && strict) throw new IllegalArgumentException("There is no JSON node " + path + ".");
        current = e == null ? JsonNull.INSTANCE : e;
        return e != null;
    }

    /** The member of an object, or the element of an array at [n]; null when there is none. */
    static JsonElement child(JsonElement e, String name) {
        if (e.isJsonArray() && name.matches("\\[\\d+\\]")) {
            int i = Integer.parseInt(name.substring(1, name.length() - 1)) - 1;
            return i >= 0 && i < e.getAsJsonArray().size() ? e.getAsJsonArray().get(i) : null;
        }
        return e.isJsonObject() ? e.getAsJsonObject().get(name) : null;
    }

    public int getChildCount() {
        return current.isJsonObject() ? current.getAsJsonObject().size() : current.isJsonArray() ? current.getAsJsonArray().size() : 0;
    }

    /** The name of the selected object's member at the index (from 0), in the text's order. */
    public String getChildName(int index) {
        return new ArrayList<String>(current.getAsJsonObject().keySet()).get(index);
    }

    /** The text of a value, the JSON of an object or array, null for null. */
    public String getText() {
        return current.isJsonNull() ? null : current.isJsonPrimitive() ? current.getAsString() : current.toString();
    }
}
