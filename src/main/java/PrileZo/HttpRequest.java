package PrileZo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of one HTTP call: where it goes, what it sends and accepts, how it authenticates.
 * An HttpConnection sends it.
 */
public class HttpRequest {
    private String url;
    private String contentType;
    private String accept;
    private String authorization;
    private boolean followRedirects;
    private boolean storeCookies;
    private int timeout = 60;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final List<String> maskedParameters = new ArrayList<String>();
    private SalesforceConnection connection;
    private HttpConnection exchange;

    public HttpRequest() {
    }

    /** A request that takes its timeout and log from the connection. */
    public HttpRequest(SalesforceConnection connection) {
        this.connection = connection;
        this.timeout = connection.getIntProperty("Timeout", 60);
    }

    /** A request of an operation: the connection of its context, with the timeout of its options. */
    public HttpRequest(ExecutionContext context, RequestOptions options) {
        this(context.getConnection());
        this.timeout = options.getTimeout();
    }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public String getAccept() { return accept; }
    public void setAccept(String accept) { this.accept = accept; }
    public String getAuthorization() { return authorization; }
    public void setAuthorization(String authorization) { this.authorization = authorization; }
    /** The Authorization header value; null sends none. */
    public void setCredentials(String credentials) { this.authorization = credentials; }
    public boolean getFollowRedirects() { return followRedirects; }
    public void setFollowRedirects(boolean followRedirects) { this.followRedirects = followRedirects; }
    public boolean getStoreCookies() { return storeCookies; }
    public void setStoreCookies(boolean storeCookies) { this.storeCookies = storeCookies; }
    /** Seconds a call may take; 0 waits without end. */
    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public Map<String, String> getHeaders() { return headers; }
    public void setHeader(String name, String value) { headers.put(name, value); }
    /** Form fields whose values the log does not show. */
    public List<String> getMaskedParameters() { return maskedParameters; }
    public SalesforceConnection getConnection() { return connection; }

    /** These do nothing: the body is always handed on as it comes, and the connection logs the call. */
    public void setStreamMode(String mode) { }
    public void setLogger(EventLogger logger) { }

    /** Sends the request and keeps its exchange for ResponseReader: a POST of the body, or a GET when there is none. */
    public void send(String body) throws FunctionException {
        exchange = new HttpConnection(this, null, "UTF-8");
        exchange.setBody(body);
        if (body == null) exchange.get();
        else exchange.post();
    }

    public HttpConnection getExchange() { return exchange; }

    /** Drops the exchange. */
    public void close() { exchange = null; }
}
