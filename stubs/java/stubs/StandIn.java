// The stand-in for Salesforce (stubs/): one small HTTP server on 127.0.0.1 that answers the calls
// the driver makes, over the org kept in a JSON file. Salesforce itself cannot be had here; this
// replaces it for the tests and for trying the driver by hand. Not part of the driver.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.SSLContext;

/**
 * The server: routes each call by its path. Start it with
 * <code>mvn -q test-compile exec:java -Dexec.mainClass=stubs.StandIn -Dexec.classpathScope=test -Dexec.args=PORT</code>.
 */
public class StandIn {
  public final Org org;
  /** Open sessions: session id to user id. */
  public final Map<String, String> sessions = new ConcurrentHashMap<>();
  private final HttpServer server;
  private final Soap soap = new Soap(this);

  public StandIn(int port, Path orgFile) throws Exception {
    this(port, orgFile, null);
  }

  /** With a TLS context, the stand-in answers over https with that context's certificate. */
  public StandIn(int port, Path orgFile, SSLContext tls) throws Exception {
    org = new Org(orgFile);
    InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
    if (tls == null) {
      server = HttpServer.create(address, 0);
    } else {
      server = HttpsServer.create(address, 0);
      ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
    }
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::route);
    server.start();
  }

  /** Starts a stand-in on a free port over a fresh copy of the default org. */
  public static StandIn start() throws Exception {
    return new StandIn(0, Paths.get("stubs", "org.json"));
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** The URL the driver's LoginURL points at. */
  public String getUrl() {
    return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void route(HttpExchange x) {
    try {
      String path = x.getRequestURI().getPath();
      byte[] body = read(x.getRequestBody());
      if (path.startsWith("/services/Soap/u/")) {
        soap.handle(x, new String(body, StandardCharsets.UTF_8));
      } else {
        send(x, 404, "text/plain", "No such resource: " + path);
      }
    } catch (Throwable e) {
      e.printStackTrace();
      try {
        send(x, 500, "text/plain", String.valueOf(e));
      } catch (Exception ignored) {
        // the client has gone
      }
    }
  }

  static byte[] read(InputStream in) throws java.io.IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toByteArray();
  }

  public static void send(HttpExchange x, int status, String contentType, String body) throws java.io.IOException {
    send(x, status, contentType, body.getBytes(StandardCharsets.UTF_8));
  }

  public static void send(HttpExchange x, int status, String contentType, byte[] body) throws java.io.IOException {
    if (contentType != null) x.getResponseHeaders().set("Content-Type", contentType);
    // A body is compressed when the client accepts it, gzip before deflate.
    String accepted = String.valueOf(x.getRequestHeaders().getFirst("Accept-Encoding"));
    String coding = accepted.contains("gzip") ? "gzip" : accepted.contains("deflate") ? "deflate" : null;
    if (coding != null && body.length > 0) {
      ByteArrayOutputStream packed = new ByteArrayOutputStream();
      try (OutputStream out = coding.equals("gzip") ? new GZIPOutputStream(packed) : new DeflaterOutputStream(packed)) {
        out.write(body);
      }
      body = packed.toByteArray();
      x.getResponseHeaders().set("Content-Encoding", coding);
    }
    x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = x.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
    Path org = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs", "org.json");
    StandIn s = new StandIn(port, org);
    System.out.println("Salesforce stand-in listening at " + s.getUrl());
  }
}
