package PrileZo;

import java.util.LinkedHashMap;
import java.util.Map;

/** The fields of an application/x-www-form-urlencoded POST of a request. */
public class FormBody {
    final HttpRequest request;
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    /** multipart is not supported: the form is always URL-encoded. */
    public FormBody(HttpRequest request, boolean multipart) {
        this.request = request;
    }

    public void add(String name, String value) {
        fields.put(name, value);
    }

    /** The encoded body. */
    String encode() {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(Strings.urlEncode(field.getKey())).append('=').append(Strings.urlEncode(field.getValue()));
        }
        return body.toString();
    }

    /** Forgets the fields (the password among them). */
    public void dispose() {
        fields.clear();
    }
}
