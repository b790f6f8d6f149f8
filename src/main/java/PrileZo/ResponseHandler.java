package PrileZo;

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
        if (skip(text, 0) < text.length()) read(text, 0, "/json", values);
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

    /** Reads the JSON value at i into the values by path (array items as [1], [2], ...); returns the index after it. */
    private static int read(String s, int i, String path, Map<String, String> values) {
        i = skip(s, i);
        char c = s.charAt(i);
        if (c == '{' || c == '[') {
            i = skip(s, i + 1);
            for (int n = 1; s.charAt(i) != (c == '{' ? '}' : ']'); n++) {
                String name = "[" + n + "]";
                if (c == '{') {
                    StringBuilder key = new StringBuilder();
                    i = skip(s, string(s, i, key)) + 1;
                    name = key.toString();
                }
                i = skip(s, read(s, i, path + "/" + name, values));
                if (s.charAt(i) == ',') i = skip(s, i + 1);
            }
            return i + 1;
        }
        if (c == '"') {
            StringBuilder value = new StringBuilder();
            i = string(s, i, value);
            values.put(path, value.toString());
            return i;
        }
        int end = i;
        while (end < s.length() && ",}] \t\r\n".indexOf(s.charAt(end)) < 0) end++;
        values.put(path, s.substring(i, end).equals("null") ? null : s.substring(i, end));
        return end;
    }

    /** Reads the string whose quote is at i; returns the index after its closing quote. */
    private static int string(String s, int i, StringBuilder out) {
        for (i++; s.charAt(i) != '"'; i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            out.append(c);
        }
        return i + 1;
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }
}
