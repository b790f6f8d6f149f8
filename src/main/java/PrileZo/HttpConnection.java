package PrileZo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Flow;
import java.util.function.Consumer;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Sends one HttpRequest with java.net.http.HttpClient and hands the response to its handler:
 * each header to handleHeader, the body's characters to handleCharacters (which writes them to
 * the handler's writer), then the handler's endContent. Without a handler the body is kept as
 * text. It asks for gzip or deflate bodies and inflates them through ContentDecoder. The client's
 * threads pass each event of the response to the calling thread through a PendingCall, so the
 * handler runs on the caller's thread. Over https, SSLServerCert names a server certificate to
 * accept besides those the JDK trusts.
 */
public class HttpConnection implements CallbackTarget {
    protected final HttpRequest request;
    protected final ContentHandler handler;
    /** Receives the body's characters; the handler's writer, or a buffer when there is none. */
    protected Writer writer;
    private final String encoding;
    private byte[] body;
    private int status;
    /** Guards the pending call, which carries the response's events to the caller's thread. */
    final Object syncLock = new Object();
    private final PendingCall pending = new PendingCall(this);
    private volatile boolean finished;
    private boolean abandoned;
    private KeyStoreException failure;
    private Exception handlerError;
    private ContentDecoder decoder;
    /** Turns the body's bytes into characters for handleCharacters. */
    private CharDecoder text;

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

    public void get() throws ProviderException { call("GET"); }
    public void post() throws ProviderException { call("POST"); }
    public void patch() throws ProviderException { call("PATCH"); }
    public void delete() throws ProviderException { call("DELETE"); }
    public void put() throws ProviderException { call("PUT"); }

    /** Sends the request; an error that is no ProviderException is thrown as one. */
    private void call(String method) throws ProviderException {
        try {
            send(method);
        } catch (ProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new ProviderException("", Strings.getMessage(e), e);
        }
    }

    public int getStatus() { return status; }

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
        String serverCert = request.getConnection() == null ? null : request.getConnection().getProperty("SSLServerCert");
        if (request.getUrl().toLowerCase().startsWith("https:") && !Strings.isNullOrEmpty(serverCert)) {
            builder.sslContext(serverCertContext());
        }
        HttpClient client = builder.build();

        java.net.http.HttpRequest.Builder call = java.net.http.HttpRequest.newBuilder(URI.create(request.getUrl()));
        if (request.getTimeout() > 0) call.timeout(Duration.ofSeconds(request.getTimeout()));
        call.header("Accept-Encoding", "gzip, deflate");
        if (request.getContentType() != null) call.header("Content-Type", request.getContentType());
        if (request.getAccept() != null) call.header("Accept", request.getAccept());
        if (request.getAuthorization() != null) call.header("Authorization", request.getAuthorization());
        for (Map.Entry<String, String> h : request.getHeaders().entrySet()) call.header(h.getKey(), h.getValue());
        call.method(method, body == null ? java.net.http.HttpRequest.BodyPublishers.noBody()
                : java.net.http.HttpRequest.BodyPublishers.ofByteArray(body));

        SalesforceConnection log = request.getConnection();
        if (log != null) log.log(method + " " + request.getUrl(), 2);
        finished = false;
        abandoned = false;
        failure = null;
        handlerError = null;
        decoder = null;
        text = null;
        writer = handler == null ? new StringWriter() : handler.getWriter();
        // The client's threads receive the response and hand each event here through the pending
        // call; the handler's methods run on this thread, in order.
        client.sendAsync(call.build(), this::receive).whenComplete((response, error) -> handOff(p -> {
            if (error == null) p.prepareComplete(null);
            else p.prepareFailure(new KeyStoreException(error.getCause() == null ? error : error.getCause()));
        }));
        try {
            while (!finished) {
                synchronized (syncLock) {
                    while (pending.isIdle()) syncLock.wait();
                }
                pending.invoke();
            }
        } finally {
            synchronized (syncLock) {
                abandoned = true;
                SyncUtil.signal(syncLock);
            }
        }
        if (handlerError != null) throw handlerError;
        if (failure != null) {
            throw new RequestException("", "Could not reach " + request.getUrl() + ": " + failure.getMessage());
        }
        if (log != null) log.log("Response status " + status, 2);
        if (handler != null) handler.endContent(this);
    }

    /** On a client thread: the status and headers, then each piece of the body. */
    private HttpResponse.BodySubscriber<Void> receive(HttpResponse.ResponseInfo info) {
        status = info.statusCode();
        HttpHeaders responseHeaders = info.headers();
        handOff(p -> p.prepareHeader(null, ":status", String.valueOf(status)));
        for (Map.Entry<String, List<String>> h : responseHeaders.map().entrySet()) {
            for (String v : h.getValue()) handOff(p -> p.prepareHeader(null, h.getKey(), v));
        }
        String charset = charsetOf(responseHeaders).name();
        return HttpResponse.BodySubscribers.fromSubscriber(new Flow.Subscriber<List<ByteBuffer>>() {
            private Flow.Subscription subscription;

            public void onSubscribe(Flow.Subscription subscription) {
                this.subscription = subscription;
                subscription.request(1);
            }

            public void onNext(List<ByteBuffer> buffers) {
                ByteArrayBuilder chunk = new ByteArrayBuilder();
                for (ByteBuffer b : buffers) {
                    byte[] bytes = new byte[b.remaining()];
                    b.get(bytes);
                    chunk.append(bytes, 0, bytes.length);
                }
                if (handOff(p -> p.prepareWrite(chunk.getBytes(), null, charset, null, null))) subscription.request(1);
                else subscription.cancel();
            }

            public void onError(Throwable error) {
                // the response's future fails with it
            }

            public void onComplete() {
                // the response's future completes
            }
        });
    }

    /**
     * Waits until the pending call is free, then fills it. False when the caller no longer takes
     * calls.
     */
    private boolean handOff(Consumer<PendingCall> prepare) {
        synchronized (syncLock) {
            try {
                while (!pending.isIdle() && !abandoned) syncLock.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            if (abandoned) return false;
            prepare.accept(pending);
            SyncUtil.signal(syncLock);
            return true;
        }
    }

    /** A header of the response; ":status" comes first. */
    void onHeader(KeyStoreException target, Object name, Object value) {
        String header = (String) name;
        if (header.equalsIgnoreCase("Content-Encoding")) {
            decoder = new ContentDecoder();
            decoder.setEncoding(((String) value).trim().toLowerCase());
            if (decoder.getEncoding() == null) decoder = null;
        }
        handleHeader(header, (String) value);
    }

    /** A piece of the body as it came: inflated when it is compressed, then turned into text. */
    void onWrite(byte[] data, String contentType, String charset, String query, boolean[] flags) {
        if (finished) return;
        if (decoder != null) {
            data = decoder.decodeChunk(data, 0, data.length) ? decoder.getDecodedBytes() : new byte[0];
        }
        if (text == null) text = new CharDecoder(this::handleCharacters, charset);
        characters(data, false);
    }

    /** The body is complete. */
    void onComplete(KeyStoreException target) {
        if (text != null && !finished) characters(new byte[0], true);
        finished = true;
    }

    /** The call failed; send throws the error. */
    void onFailure(KeyStoreException target) {
        failure = target;
        finished = true;
    }

    // The exchange prepares no query, named or close calls; PendingCall's other actions.
    void onQuery(String query) {
    }

    void onNamed(String name, KeyStoreException target) {
    }

    void onClose(KeyStoreException target) {
    }

    /** Decodes the bytes (a character split between pieces waits for the next) and hands on the text. */
    private void characters(byte[] data, boolean end) {
        try {
            if (end) text.finish(false);
            else text.parse(data, 0, data.length);
        } catch (Exception e) {
            handlerError = e;
            finished = true;
        }
    }

    /** The JDK's trust, with the last word to SSLServerCert through verifyCertificate. */
    private SSLContext serverCertContext() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509ExtendedTrustManager jdk = (X509ExtendedTrustManager) factory.getTrustManagers()[0];
        CertificateCallback callback = CallbackWrapper.wrap(this, this);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new X509ExtendedTrustManager() {
            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                boolean[] accept = {true};
                try {
                    jdk.checkServerTrusted(chain, authType, engine);
                } catch (CertificateException e) {
                    accept[0] = false;
                }
                byte[] encoded = chain[0].getEncoded();
                String thumbprint = hex(encoded);
                callback.onStatus("Server certificate " + chain[0].getSubjectX500Principal() + ", SHA-1 " + thumbprint);
                callback.onServerCertificate(encoded, thumbprint, hex(chain[0].getPublicKey().getEncoded()),
                        HexFormat.of().formatHex(chain[0].getSignature()), accept);
                if (!accept[0]) {
                    KeyStoreException e = new KeyStoreException(301, "The server certificate " + thumbprint + " is not trusted.");
                    callback.onError(e, encoded, thumbprint);
                    throw new CertificateException(e.getMessage());
                }
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                checkServerTrusted(chain, authType, (SSLEngine) null);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                checkServerTrusted(chain, authType, (SSLEngine) null);
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                jdk.checkClientTrusted(chain, authType, engine);
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                jdk.checkClientTrusted(chain, authType, socket);
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                jdk.checkClientTrusted(chain, authType);
            }

            public X509Certificate[] getAcceptedIssuers() {
                return jdk.getAcceptedIssuers();
            }
        }}, null);
        return context;
    }

    /** Hex SHA-1 of the bytes. */
    private static String hex(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            throw new KeyStoreException(e);
        }
    }

    /**
     * Accepts the server certificate SSLServerCert names: "*" takes any; else its hex SHA-1
     * thumbprint, or the certificate itself as PEM text or in a file.
     */
    public void verifyCertificate(byte[] encodedCertificate, String hexThumbPrint, String hexPublicKeyHash, String hexTextSignature, boolean[] accept) {
        String named = request.getConnection().getProperty("SSLServerCert").trim();
        if (named.equals("*") || named.replaceAll("[\\s:]", "").equalsIgnoreCase(hexThumbPrint)) {
            accept[0] = true;
            return;
        }
        try (InputStream in = named.startsWith("-----") ? new ByteArrayInputStream(named.getBytes(StandardCharsets.US_ASCII))
                : Files.newInputStream(Paths.get(named))) {
            for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                if (Arrays.equals(c.getEncoded(), encodedCertificate)) accept[0] = true;
            }
        } catch (Exception e) {
            reportError(new KeyStoreException(e, 301, "SSLServerCert is no certificate: " + KeyStoreException.describe(e)), null, null);
        }
    }

    public void reportStatus(String value) {
        if (request.getConnection() != null) request.getConnection().log(value, 3);
    }

    public void reportError(KeyStoreException e, Object encodedCertificate, Object hexThumbPrint) {
        if (request.getConnection() != null) request.getConnection().log(e.getMessage(), 1);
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
