package PrileZo;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a JSON response into the request's result: the values directly under the root path (such
 * as /json/state), by name, which the parser then takes. A response with an error status is
 * thrown as a RequestException with its errorCode and message.
 */
public class ResponseHandler implements ContentHandler {
    private final OperationRequest request;
    private String rootPath = "/json";
    private ResponseParser parser;
    private StringWriter body = new StringWriter();

    public ResponseHandler(OperationRequest request) {
        this.request = request;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void setParser(ResponseParser parser) {
        this.parser = parser;
    }

    /** Forgets the response read, for the next call. */
    public void reset() {
        body = new StringWriter();
    }

    @Override
    public Writer getWriter() {
        return body;
    }

    @Override
    public void endContent(HttpConnection connection) throws Exception {
        Map<String, String> values = new LinkedHashMap<String, String>();
        String text = body.toString();
        if (!text.isBlank()) read(JsonParser.parseString(text), "/json", values);
        if (connection.getStatus() >= 400) {
            String code = String.valueOf(connection.getStatus());
            String message = text;
            for (Map.Entry<String, String> e : values.entrySet()) {
                if (e.getKey().endsWith("/errorCode")) code = e.getValue();
                if (e.getKey().endsWith("/message")) message = e.getValue();
            }
            throw new RequestException(code, message);
        }
        ServiceRequest result = new ServiceRequest();
        for (Map.Entry<String, String> e : values.entrySet()) {
            String name = e.getKey().substring(Math.min(e.getKey().length(), rootPath.length() + 1));
            if (e.getKey().startsWith(rootPath + "/") && name.indexOf('/') < 0) result.setValue(name, e.getValue());
        }
        request.setResult(result);
        if (parser != null) parser.parseResponse(request);
    }

    /** Puts the JSON value into the values by path (array items as [1], [2], ...). */
    private static void read(JsonElement json, String path, Map<String, String> values) {
        if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) read(e.getValue(), path + "/" + e.getKey(), values);
        } else if (json.isJsonArray()) {
            for (int n = 0; n < json.getAsJsonArray().size(); n++) read(json.getAsJsonArray().get(n), path + "/[" + (n + 1) + "]", values);
        } else {
            values.put(path, json.isJsonNull() ? null : json.getAsString());
        }
    }
}
