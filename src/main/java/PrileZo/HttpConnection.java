package PrileZo;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Sends one HttpRequest with java.net.http.HttpClient and hands the response to its handler:
 * each header to handleHeader, the body's characters to handleCharacters (which writes them to
 * the handler's writer), then the handler's endContent. Without a handler the body is kept as
 * text.
 */
public class HttpConnection {
  protected final HttpRequest request;
  protected final ContentHandler handler;
  /** Receives the body's characters; the handler's writer, or a buffer when there is none. */
  protected Writer writer;
  private final String encoding;
  private byte[] body;
  private int status;
  private HttpHeaders responseHeaders;

  public HttpConnection(HttpRequest request, ContentHandler handler, String encoding) {
    this.request = request;
    this.handler = handler;
    this.encoding = encoding;
  }

  public void setBody(String body) {
    this.body = body == null ? null : body.getBytes(Charset.forName(encoding == null ? "UTF-8" : encoding));
  }

  public void setBody(byte[] body) {
    this.body = body;
  }

  public void get() throws Exception { send("GET"); }
  public void post() throws Exception { send("POST"); }
  public void patch() throws Exception { send("PATCH"); }
  public void delete() throws Exception { send("DELETE"); }

  public int getStatus() { return status; }

  public String getResponseHeader(String name) {
    return responseHeaders == null ? null : responseHeaders.firstValue(name).orElse(null);
  }

  /** The body as text, when the connection has no handler. */
  public String getResponseText() {
    return handler == null && writer != null ? writer.toString() : null;
  }

  /** Called for each response header; the pseudo-header ":status" comes first. */
  public void handleHeader(String name, String value) {
  }

  /** Called with each run of the body's characters. */
  public void handleCharacters(char[] ch, int start, int length) throws Exception {
    if (writer != null) writer.write(ch, start, length);
  }

  private void send(String method) throws Exception {
    HttpClient.Builder builder = HttpClient.newBuilder()
        .followRedirects(request.getFollowRedirects() ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER);
    if (request.getStoreCookies()) builder.cookieHandler(new CookieManager());
    if (request.getTimeout() > 0) builder.connectTimeout(Duration.ofSeconds(request.getTimeout()));
    HttpClient client = builder.build();

    java.net.http.HttpRequest.Builder call = java.net.http.HttpRequest.newBuilder(URI.create(request.getUrl()));
    if (request.getTimeout() > 0) call.timeout(Duration.ofSeconds(request.getTimeout()));
    if (request.getContentType() != null) call.header("Content-Type", request.getContentType());
    if (request.getAccept() != null) call.header("Accept", request.getAccept());
    if (request.getAuthorization() != null) call.header("Authorization", request.getAuthorization());
    for (Map.Entry<String, String> h : request.getHeaders().entrySet()) call.header(h.getKey(), h.getValue());
    call.method(method, body == null ? java.net.http.HttpRequest.BodyPublishers.noBody()
        : java.net.http.HttpRequest.BodyPublishers.ofByteArray(body));

    SalesforceConnection log = request.getConnection();
    if (log != null) log.log(method + " " + request.getUrl(), 2);
    HttpResponse<InputStream> response;
    try {
      response = client.send(call.build(), HttpResponse.BodyHandlers.ofInputStream());
    } catch (java.io.IOException e) {
      throw new RequestException("", "Could not reach " + request.getUrl() + ": " + e);
    }
    status = response.statusCode();
    responseHeaders = response.headers();
    if (log != null) log.log("Response status " + status, 2);
    handleHeader(":status", String.valueOf(status));
    for (Map.Entry<String, List<String>> h : responseHeaders.map().entrySet()) {
      for (String v : h.getValue()) handleHeader(h.getKey(), v);
    }
    writer = handler == null ? new StringWriter() : handler.getWriter();
    try (Reader reader = new InputStreamReader(response.body(), charsetOf(responseHeaders))) {
      char[] buffer = new char[8192];
      int n;
      while ((n = reader.read(buffer)) > 0) handleCharacters(buffer, 0, n);
    }
    if (handler != null) handler.endContent(this);
  }

  private Charset charsetOf(HttpHeaders headers) {
    String type = headers.firstValue("Content-Type").orElse("");
    int i = type.toLowerCase().indexOf("charset=");
    if (i >= 0) {
      String name = type.substring(i + 8).replace("\"", "").trim();
      int semi = name.indexOf(';');
      try {
        return Charset.forName(semi < 0 ? name : name.substring(0, semi));
      } catch (Exception e) {
        // an unknown charset falls back to the encoding below
      }
    }
    return Charset.forName(encoding == null ? "UTF-8" : encoding);
  }
}
