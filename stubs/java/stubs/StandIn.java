// The stand-in for Salesforce (stubs/): one small HTTP server on 127.0.0.1 that answers the calls
// the driver makes, over the org kept in a JSON file. Salesforce itself cannot be had here; this
// replaces it for the tests and for trying the driver by hand. Not part of the driver.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.SSLContext;

/**
 * The server: routes each call by its path. Start it with
 * <code>mvn -q test-compile exec:java -Dexec.mainClass=stubs.StandIn -Dexec.classpathScope=test -Dexec.args=PORT</code>.
 */
public class StandIn {
    public final Org org;
    /** Open sessions (session ids and access tokens): session id to user id. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Milliseconds a bulk job or batch stays in progress before its results show. */
    public volatile long jobDelay;
    /** API calls made in sessions, as the limits resource counts them. */
    final AtomicInteger apiCalls = new AtomicInteger();
    private final HttpServer server;
    private final Soap soap;
    private final Metadata metadata;
    private final OAuth oauth;
    final Bulk bulk;
    private final Rest rest;

    public StandIn(int port, Path orgFile) throws Exception {
        this(port, orgFile, null);
    }

    /** With a TLS context, the stand-in answers over https with that context's certificate. */
    public StandIn(int port, Path orgFile, SSLContext tls) throws Exception {
        org = new Org(orgFile);
        soap = new Soap(this);
        metadata = new Metadata(this);
        oauth = new OAuth(this);
        bulk = new Bulk(this);
        rest = new Rest(this);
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
            byte[] body = x.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8);
            if (path.startsWith("/services/Soap/u/")) {
                soap.handle(x, text);
            } else if (path.startsWith("/services/Soap/m/")) {
                metadata.handle(x, text);
            } else if (path.startsWith("/services/oauth2/") || path.startsWith("/adfs/ls/")) {
                oauth.handle(x, text);
            } else if (path.startsWith("/services/async/")) {
                bulk.handleV1(x, text);
            } else if (path.matches("/services/data/v[\\d.]+/jobs/.*")) {
                bulk.handleV2(x, text);
            } else if (path.startsWith("/services/data/v")) {
                rest.handle(x, text);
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

    /** Opens a session for the user; its id is also the OAuth access token. */
    String newSession(String userId) {
        String session = org.organizationId + "!" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, userId);
        return session;
    }

    /** The user of a session id, counting the call; null when the session is unknown. */
    String user(String session) {
        String user = session == null ? null : sessions.get(session);
        if (user != null) apiCalls.incrementAndGet();
        return user;
    }

    /** The user of a REST call's "Authorization: Bearer" (or "OAuth") header; null when unknown. */
    String bearer(HttpExchange x) {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        return auth == null ? null : user(auth.replaceFirst("^(?i)(Bearer|OAuth)\\s+", ""));
    }

    /** The name=value pairs of a query string or form body, URL-decoded. */
    static Map<String, String> form(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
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
