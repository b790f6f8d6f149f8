package PrileZo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Element;

/**
 * What the stored procedures' operations share: the URLs of the session's server, an HTTP call
 * that refuses an error status with the server's code and message, a partner API call, the values
 * of an XML result or a JSON object written to a row, CSV text read into rows, and the value
 * number i of a multi-valued input.
 */
class ProcedureCalls {
    private static final Pattern ERROR_CODE = Pattern.compile("(?:\"|<)(?:errorCode|exceptionCode|error)(?:\"\\s*:\\s*\"|>)([^\"<]*)");
    private static final Pattern ERROR_MESSAGE = Pattern.compile("(?:\"|<)(?:message|exceptionMessage|error_description)(?:\"\\s*:\\s*\"|>)([^\"<]*)");

    /** The server of the session: https://host (the SOAP server URL cut before /services/). */
    static String host(SalesforceConnection connection) {
        String url = connection.getServerUrl();
        return url.substring(0, url.indexOf("/services/"));
    }

    /** The REST URL of the connection's API version: https://host/services/data/v56.0. */
    static String data(SalesforceConnection connection) {
        return host(connection) + "/services/data/v" + connection.getProperty("APIVersion");
    }

    /** A request to the URL, in the session (as bearer token) when session is set. */
    static HttpRequest request(SalesforceConnection connection, String url, String contentType, boolean session) {
        HttpRequest request = new HttpRequest(connection);
        request.setUrl(url);
        request.setContentType(contentType);
        if (session) request.setAuthorization("Bearer " + connection.getSessionId());
        return request;
    }

    /**
     * Sends the request by the method with the body; the response goes to the handler, or is kept
     * as text read in the encoding when the server names none. An error status is thrown with the
     * server's code and message.
     */
    static HttpConnection send(HttpRequest request, String method, byte[] body, ContentHandler handler, String encoding) throws QueryException {
        HttpConnection http = new HttpConnection(request, handler, encoding);
        if (body != null) http.setBody(body);
        try {
            switch (method) {
                case "GET": http.get(); break;
                case "PATCH": http.patch(); break;
                case "PUT": http.put(); break;
                case "DELETE": http.delete(); break;
                default: http.post();
            }
        } catch (ProviderException e) {
            throw QueryException.of(e);
        }
        if (http.getStatus() >= 400) throw error(http.getStatus(), http.getResponseText());
        return http;
    }

    /** A call in the session sending the text; the response's text. */
    static String call(SalesforceConnection connection, String method, String url, String contentType, String body) throws QueryException {
        HttpRequest request = request(connection, url, contentType, true);
        return send(request, method, body == null ? null : body.getBytes(StandardCharsets.UTF_8), null, "UTF-8").getResponseText();
    }

    /** The error of a response: the code and message of a REST, Bulk or OAuth error body. */
    static QueryException error(int status, String text) {
        Matcher code = ERROR_CODE.matcher(text == null ? "" : text);
        Matcher message = ERROR_MESSAGE.matcher(text == null ? "" : text);
        String c = code.find() ? code.group(1) : String.valueOf(status);
        return new QueryException(c, "[" + c + "] " + (message.find() ? message.group(1) : "The server answered " + status + ": " + text));
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** Calls the partner API operation with the body; its result elements. */
    static List<Element> partner(StatementContext context, String operation, String body) throws QueryException {
        try {
            XPathReader reader = PartnerSoap.call(context.getConnection(), "<" + operation + " xmlns=\"" + PartnerSoap.PARTNER_NS + "\">" + body
                    + "</" + operation + ">");
            reader.select("/Envelope/Body/" + operation + "Response");
            return XPathReader.children(reader.getElement(), "result");
        } catch (FunctionException e) {
            throw fault(e);
        }
    }

    /** The error as a QueryException, its code (when it has one) in brackets before its message. */
    static QueryException fault(FunctionException e) {
        return new QueryException(e.getCode(), (Strings.isNullOrEmpty(e.getCode()) ? "" : "[" + e.getCode() + "] ") + e.getMessage(), e);
    }

    /** An element holding the text, escaped. */
    static String element(String name, String value) {
        return "<" + name + ">" + PartnerSoap.escape(value) + "</" + name + ">";
    }

    /**
     * Writes the values of the element's children to the row: a nested element's as parent_child,
     * a repeated one's as a comma list; nil values are left out.
     */
    static void put(ServiceRequest row, Element element, String prefix) {
        for (Element e : XPathReader.children(element, null)) {
            String name = prefix + XPathReader.localName(e);
            if (!XPathReader.children(e, null).isEmpty()) {
                put(row, e, name + "_");
            } else if (!"true".equals(e.getAttributeNS(MetadataHelper.XSI, "nil"))) {
                row.setValue(name, row.getValue(name) == null ? e.getTextContent() : row.getValue(name) + "," + e.getTextContent());
            }
        }
    }

    /** Writes the plain values of the JSON object to the row. */
    static void put(ServiceRequest row, JsonObject object) {
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            if (e.getValue().isJsonPrimitive()) row.setValue(e.getKey(), e.getValue().getAsString());
        }
    }

    /** The rows of CSV text, the header first. */
    static List<String[]> csv(String text) {
        List<String[]> rows = new ArrayList<String[]>();
        List<String> row = new ArrayList<String>();
        ChunkWriter writer = new ChunkWriter(new CsvListener() {
            public void onValue(String value) {
                row.add(value);
            }

            public void onEndRow() {
                rows.add(row.toArray(new String[0]));
                row.clear();
            }
        });
        writer.write(text.toCharArray(), 0, text.length());
        writer.flush();
        return rows;
    }

    /** Value number i (from 1) of the multi-valued input; the first is also its plain value. */
    static String at(ValueSet input, String name, int i) {
        String value = input.getValue(name + "#" + i);
        return value != null || i > 1 ? value : input.getValue(name);
    }

    /** The text quoted for SOQL. */
    static String quote(String value) {
        return ErrorReporter.quoteValue(value, Operator.EQUAL);
    }

    /** The name with its first letter in lower case, as the APIs name their elements. */
    static String lowerFirst(String name) {
        return name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /** A required value of the request, refused with the procedure's message when it is missing. */
    static String required(StatementContext context, String name, String message) throws QueryException {
        String value = context.getString(name);
        if (Strings.isNullOrEmpty(value)) throw new ValidationException(message);
        return value;
    }
}
