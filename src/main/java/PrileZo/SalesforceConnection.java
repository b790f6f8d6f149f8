package PrileZo;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One open connection to Salesforce: the effective properties (names case-insensitive), the
 * session got at login, the schema cache and the log.
 */
public class SalesforceConnection implements DataConnection, ServiceConnection, EventLogger, Session, NetworkSettings {
    /** The effective properties, keyed by lower-case name. */
    private final Hashtable<String, String> properties = new Hashtable<String, String>();
    private String sessionId;
    private String serverUrl;
    private String userId;
    private String metadataServerUrl;
    /** The describe results of the org (MetadataHelper). */
    private final Hashtable<String, Object> metadataCache = new Hashtable<String, Object>();
    /** The columns and indexes of the catalogue; cached by CachingMetadataProvider with CacheMetadata. */
    private MetadataProvider metadataProvider;
    private final TempStorage tempStorage = new TempStorage();

    /**
     * Lays the connection string over the defaults of ConnectionStringNormalizer.
     */
    public SalesforceConnection(String connectionString) throws Exception {
        Hashtable parts = ConnectionStringParser.parse(ConnectionStringNormalizer.buildConnectionString(connectionString));
        for (Enumeration e = parts.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            properties.put(name.toLowerCase(), (String) parts.get(name));
        }
    }

    /** The property's value, or null when it is not set. */
    public String getProperty(String name) {
        return properties.get(name.toLowerCase());
    }

    public void setProperty(String name, String value) {
        if (value == null) properties.remove(name.toLowerCase());
        else properties.put(name.toLowerCase(), value);
    }

    public boolean getBooleanProperty(String name, boolean defaultValue) {
        return Strings.parseBoolean(getProperty(name), defaultValue);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return getBooleanProperty(name, defaultValue);
    }

    /** Whether the connection may do what the capability names: 1 is writing, refused when Readonly is set. */
    public boolean hasCapability(int capability) {
        return capability != 1 || !getBooleanProperty("Readonly", false);
    }

    public int getIntProperty(String name, int defaultValue) {
        return Strings.parseInt(getProperty(name), defaultValue);
    }

    public Hashtable<String, Object> getMetadataCache() {
        return metadataCache;
    }

    public synchronized MetadataProvider getMetadataProvider() {
        if (metadataProvider == null) {
            metadataProvider = getBooleanProperty("CacheMetadata", false) ? new CachingMetadataProvider(this) : new MetadataProvider(this);
        }
        return metadataProvider;
    }

    /** Empties the metadata caches: the describe results and those of the metadata provider. */
    public synchronized void clearMetadataCache() {
        metadataCache.clear();
        metadataProvider = null;
    }

    public TempStorage getTempStorage() {
        return tempStorage;
    }

    /**
     * Refuses an operation of the kinds named (a comma list: insert, update, delete, upsert, or
     * diskio for one that reads local files) that the connection's settings forbid: with Readonly,
     * any change of data.
     */
    public void checkConstraint(String constraintType, String operation) throws QueryException {
        for (String kind : constraintType == null ? new String[0] : Strings.split(constraintType, true, ',')) {
            if (getBooleanProperty("Readonly", false) && kind.toLowerCase().matches("insert|update|delete|upsert")) {
                throw new QueryException("", "The connection is read-only: " + operation + " cannot " + kind + " records.");
            }
        }
    }

    public String getCatalog() {
        return DatabaseInfo.CATALOG;
    }

    public String getSchema() {
        return DatabaseInfo.SCHEMA;
    }

    /** The objects of the org named name (all when name is null). */
    public TableInfo[] getTables(String catalog, String schema, String name) throws QueryException {
        java.util.ArrayList<TableInfo> tables = new java.util.ArrayList<TableInfo>();
        for (SObjectInfo t : MetadataHelper.getObjects(this).values()) {
            if (name == null || t.getName().equalsIgnoreCase(name)) tables.add(t);
        }
        return tables.toArray(new TableInfo[0]);
    }

    public String getSessionId() { return sessionId; }
    public String getServerUrl() { return serverUrl; }
    public String getUserId() { return userId; }

    /** The metadata API's URL: the password login's, else the SOAP server URL's metadata twin. */
    public String getMetadataServerUrl() {
        return metadataServerUrl != null ? metadataServerUrl : serverUrl.replace("/Soap/u/", "/Soap/m/");
    }

    /** Keeps the session of a login: its id and the SOAP server URL the operations call. */
    public void setSession(String sessionId, String serverUrl) {
        this.sessionId = sessionId;
        this.serverUrl = serverUrl;
    }

    /** The login server: LoginURL, else the production or sandbox login host. */
    public String getLoginUrl() {
        String url = getProperty("LoginURL");
        if (Strings.isNullOrEmpty(url)) {
            url = getBooleanProperty("UseSandbox", false) ? "https://test.salesforce.com" : "https://login.salesforce.com";
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Logs in by the AuthScheme property. */
    public void open() throws Exception {
        String scheme = getProperty("AuthScheme");
        if (scheme == null || scheme.equalsIgnoreCase("Auto") || scheme.equalsIgnoreCase("Basic")) {
            loginWithPassword();
        } else if (scheme.equalsIgnoreCase("OAuthJWT")) {
            OAuthConfig config = new OAuthConfig(this);
            requestToken(getLoginUrl() + "/services/oauth2/token", "urn:ietf:params:oauth:grant-type:jwt-bearer",
                    config.isBlob() ? JwtBearerAssertion.createAssertionWithKey(config, getProperty("OAuthJWTCert").getBytes())
                            : JwtBearerAssertion.createAssertion(config));
        } else if (scheme.equalsIgnoreCase("SSO")) {
            loginWithSso();
        } else {
            throw new CoreException("AuthScheme", "The AuthScheme " + scheme + " is not supported.");
        }
    }

    /** The SOAP partner login with User, Password and SecurityToken. */
    private void loginWithPassword() throws FunctionException {
        String user = getProperty("User");
        if (Strings.isNullOrEmpty(user)) {
            throw new FunctionException("Login", "The User property must be set to log in.");
        }
        String password = (getProperty("Password") == null ? "" : getProperty("Password"))
                + (getProperty("SecurityToken") == null ? "" : getProperty("SecurityToken"));
        String url = getLoginUrl() + "/services/Soap/u/" + getProperty("APIVersion");
        XPathReader reply = PartnerSoap.post(this, url, null,
                "<login xmlns=\"" + PartnerSoap.PARTNER_NS + "\"><username>" + PartnerSoap.escape(user)
                + "</username><password>" + PartnerSoap.escape(password) + "</password></login>");
        String result = "/Envelope/Body/loginResponse/result/";
        reply.select(result + "sessionId");
        String session = reply.getText();
        reply.select(result + "serverUrl");
        setSession(session, reply.getText());
        if (reply.select(result + "userId")) userId = reply.getText();
        if (reply.select(result + "metadataServerUrl")) metadataServerUrl = reply.getText();
        log("Logged in as " + user + "; server URL " + serverUrl, 1);
    }

    /** The connection is its own log. */
    public SalesforceConnection getLogger() {
        return this;
    }

    /** Logs a message (or an error's message) of a category at the level. */
    public void log(int level, String category, Object message) {
        log(category + (message instanceof Throwable ? Strings.getMessage((Throwable) message) : String.valueOf(message)), level);
    }

    /**
     * Single sign-on: the SAML response of the identity provider named by SSOProperties (ADFS, at
     * SSOLoginURL) goes to SSOExchangeUrl, or by the SAML bearer grant to the token endpoint.
     */
    private void loginWithSso() throws Exception {
        ConnectionContext context = new ConnectionContext(this);
        IdpConfig idp = IdpUtils.getConfig(context);
        String provider = idp.get("SSOProvider").length() > 0 ? idp.get("SSOProvider") : idp.get("Provider");
        if (!provider.equalsIgnoreCase("ADFS")) {
            throw new AuthenticationException("SSOProperties must name the identity provider: SSOProvider=ADFS.");
        }
        String relyingParty = idp.get("RelyingParty").length() > 0 ? idp.get("RelyingParty") : "urn:federation:MicrosoftOnline";
        String response = new AdfsAuthenticator(context, relyingParty).authenticate(null);
        String exchange = getProperty("SSOExchangeUrl");
        requestToken(Strings.isNullOrEmpty(exchange) ? getLoginUrl() + "/services/oauth2/token" : exchange,
                "urn:ietf:params:oauth:grant-type:saml2-bearer",
                Strings.base64UrlEncodeBytes(java.util.Base64.getMimeDecoder().decode(response)));
    }

    /**
     * Posts an OAuth assertion grant and keeps the session it answers: the access token is the
     * session id, the instance URL gives the SOAP server URL of the org in the identity URL.
     */
    private void requestToken(String tokenUrl, String grantType, String assertion) throws Exception {
        HttpRequest request = ProcedureCalls.request(this, tokenUrl, "application/x-www-form-urlencoded", false);
        request.setAccept("application/json");
        String body = "grant_type=" + Strings.urlEncode(grantType) + "&assertion=" + Strings.urlEncode(assertion);
        com.google.gson.JsonObject reply = ProcedureCalls.json(ProcedureCalls.send(request, "POST", body.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                null, "UTF-8").getResponseText());
        String[] identity = reply.get("id").getAsString().split("/");
        userId = identity[identity.length - 1];
        setSession(reply.get("access_token").getAsString(), reply.get("instance_url").getAsString() + "/services/Soap/u/"
                + getProperty("APIVersion") + "/" + identity[identity.length - 2]);
        log("Logged in by " + grantType + "; server URL " + serverUrl, 1);
    }

    /**
     * Writes the message to Logfile when its level is at most Verbosity (1 errors and the main
     * steps, 2 HTTP calls, 3 and above detail).
     */
    public synchronized void log(String message, int level) {
        String file = getProperty("Logfile");
        if (Strings.isNullOrEmpty(file) || level > getIntProperty("Verbosity", 1)) {
            return;
        }
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()) + " [" + level + "] " + message);
        } catch (Exception e) {
            // a log that cannot be written does not stop the statement
        }
    }
}
