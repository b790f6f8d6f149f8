package PrileZo;

/**
 * Builds a JSON object from values set by path: /json/name is the member name of the object.
 */
public class JsonBuilder {
    private final StringBuilder members = new StringBuilder();

    public void set(String path, String value, JsonType type) {
        members.append(members.length() == 0 ? "\"" : ",\"").append(JsonEscaper.escape(path.substring(path.lastIndexOf('/') + 1)))
                .append("\":").append(value == null ? "null" : "\"" + JsonEscaper.escape(value) + "\"");
    }

    @Override
    public String toString() {
        return "{" + members + "}";
    }
}
