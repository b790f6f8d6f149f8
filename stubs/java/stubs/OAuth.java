// Part of the stand-in for Salesforce (stubs/): the OAuth endpoints (the token endpoint with the JWT
// bearer, SAML bearer, authorization code and refresh token grants, and the authorize page) and a
// stand-in ADFS sign-on page issuing the SAML assertions the token endpoint takes. Not part of the
// driver.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.w3c.dom.Element;

/** Token grants, the authorize page and the ADFS page, each checking what it is sent. */
@SuppressWarnings("unchecked")
public class OAuth {
    private final StandIn standIn;
    private final Org org;
    /** The key the ADFS page signs its assertions with (HMAC-SHA256). */
    private final byte[] samlKey = new byte[32];
    /** Authorization codes: user, client id, redirect URI, expiry. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** Refresh tokens: user, client id. */
    private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();
    /** ADFS sign-on cookies: the ADFS user they stand for. */
    private final Map<String, Map<String, Object>> cookies = new ConcurrentHashMap<>();
    private final Set<String> usedAssertions = ConcurrentHashMap.newKeySet();

    OAuth(StandIn standIn) {
        this.standIn = standIn;
        this.org = standIn.org;
        new SecureRandom().nextBytes(samlKey);
    }

    void handle(HttpExchange x, String body) throws Exception {
        String path = x.getRequestURI().getPath();
        Map<String, String> query = StandIn.form(x.getRequestURI().getRawQuery());
        if (path.equals("/services/oauth2/token")) {
            token(x, StandIn.form(body));
        } else if (path.equals("/services/oauth2/authorize")) {
            authorize(x, query, x.getRequestMethod().equals("POST") ? StandIn.form(body) : null);
        } else if (path.equalsIgnoreCase("/adfs/ls/IdpInitiatedSignOn.aspx")) {
            adfs(x, query, x.getRequestMethod().equals("POST") ? StandIn.form(body) : null);
        } else {
            StandIn.send(x, 404, "text/plain", "No such resource: " + path);
        }
    }

    private void token(HttpExchange x, Map<String, String> p) throws Exception {
        try {
            String grant = String.valueOf(p.get("grant_type"));
            String user;
            String refresh = null;
            if (grant.equals("urn:ietf:params:oauth:grant-type:jwt-bearer")) {
                user = jwt(String.valueOf(p.get("assertion")));
            } else if (grant.equals("urn:ietf:params:oauth:grant-type:saml2-bearer")) {
                user = saml(String.valueOf(p.get("assertion")));
            } else if (grant.equals("authorization_code") || grant.equals("refresh_token")) {
                boolean code = grant.equals("authorization_code");
                Map<String, Object> app = org.app(p.get("client_id"));
                if (app == null) throw new Org.Err("invalid_client_id", "client identifier invalid", null);
                if ((code || p.containsKey("client_secret")) && !app.get("consumerSecret").equals(p.get("client_secret"))) {
                    throw new Org.Err("invalid_client", "invalid client credentials", null);
                }
                String[] held = code ? codes.remove(String.valueOf(p.get("code"))) : refreshTokens.get(String.valueOf(p.get("refresh_token")));
                if (held == null || !held[1].equals(p.get("client_id"))) throw new Org.Err("invalid_grant", code ? "invalid authorization code" : "expired access/refresh token", null);
                if (code && !held[2].equals(p.get("redirect_uri"))) throw new Org.Err("invalid_grant", "redirect_uri must match configuration", null);
                if (code && Long.parseLong(held[3]) < System.currentTimeMillis()) throw new Org.Err("invalid_grant", "expired authorization code", null);
                user = held[0];
                if (code) {
                    refresh = UUID.randomUUID().toString().replace("-", "");
                    refreshTokens.put(refresh, new String[] {user, held[1]});
                }
            } else {
                throw new Org.Err("unsupported_grant_type", "grant type not supported", null);
            }
            // Salesforce also returns a signature field, an HMAC-SHA256 of id and issued_at keyed
            // by the consumer secret, and the scopes granted to the app. This stub returns no
            // signature and a fixed scope: api, with refresh_token added only after a code grant.
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("access_token", standIn.newSession(user));
            if (refresh != null) r.put("refresh_token", refresh);
            r.put("scope", refresh != null ? "api refresh_token" : "api");
            r.put("instance_url", standIn.getUrl());
            r.put("id", standIn.getUrl() + "/id/" + org.organizationId + "/" + user);
            r.put("token_type", "Bearer");
            r.put("issued_at", String.valueOf(System.currentTimeMillis()));
            Rest.json(x, 200, r);
        } catch (Org.Err e) {
            Rest.json(x, 400, new java.util.TreeMap<>(Map.of("error", e.code, "error_description", e.getMessage())));
        }
    }

    /** Checks a JWT bearer assertion: issuer (consumer key), subject, audience, expiry and the signature. */
    private String jwt(String assertion) throws Exception {
        String[] parts = assertion.split("\\.");
        Map<String, Object> header;
        Map<String, Object> claims;
        try {
            header = (Map<String, Object>) Json.parse(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            claims = (Map<String, Object>) Json.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new Org.Err("invalid_grant", "invalid assertion", null);
        }
        Map<String, Object> app = org.app(String.valueOf(claims.get("iss")));
        if (app == null) throw new Org.Err("invalid_client_id", "client identifier invalid", null);
        Map<String, Object> login = org.login(String.valueOf(claims.get("sub")));
        if (login == null) throw new Org.Err("invalid_grant", "invalid subject: " + claims.get("sub"), null);
        Object aud = claims.get("aud");
        if (!(aud instanceof List ? (List<Object>) aud : List.of(String.valueOf(aud))).stream().anyMatch(a -> a.toString().replaceFirst("/$", "").equals(standIn.getUrl()))) {
            throw new Org.Err("invalid_grant", "audience is invalid", null);
        }
        if (!(claims.get("exp") instanceof Number) || ((Number) claims.get("exp")).longValue() * 1000 < System.currentTimeMillis()) {
            throw new Org.Err("invalid_grant", "expired assertion", null);
        }
        String alg = String.valueOf(header.get("alg"));
        if (!alg.matches("(RS|ES)(256|384|512)") || parts.length != 3) throw new Org.Err("invalid_grant", "invalid assertion", null);
        String jca = "SHA" + alg.substring(2) + (alg.startsWith("RS") ? "withRSA" : "withECDSAinP1363Format");
        List<Object> certificates = new ArrayList<>((List<Object>) app.get("certificates"));
        if (login.get("certificate") != null) certificates.add(login.get("certificate"));
        for (Object certificate : certificates) {
            PublicKey key = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
                    Base64.getMimeDecoder().decode(certificate.toString().replaceAll("-----[^-]+-----", "")))).getPublicKey();
            if (!key.getAlgorithm().equals(alg.startsWith("RS") ? "RSA" : "EC")) continue;
            Signature s = Signature.getInstance(jca);
            s.initVerify(key);
            s.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            try {
                if (s.verify(Base64.getUrlDecoder().decode(parts[2]))) return (String) login.get("userId");
            } catch (java.security.SignatureException | IllegalArgumentException e) {
                // not signed by this key
            }
        }
        throw new Org.Err("invalid_grant", "invalid assertion", null);
    }

    /** Checks a SAML assertion of the ADFS page: signature, issuer, audience, expiry, single use. */
    private String saml(String assertion) throws Org.Err {
        Element a;
        try {
            String xml = assertion.trim().startsWith("<") ? assertion
                    : new String(Base64.getMimeDecoder().decode(assertion.trim().replace('-', '+').replace('_', '/')), StandardCharsets.UTF_8);
            Element root = Soap.parse(xml).getDocumentElement();
            a = root.getLocalName().equals("Assertion") ? root : Soap.descendants(root, "Assertion").get(0);
        } catch (Exception e) {
            throw new Org.Err("invalid_grant", "invalid assertion", null);
        }
        String id = a.getAttribute("ID");
        String nameId = first(a, "NameID");
        String audience = first(a, "Audience");
        String notOnOrAfter = Soap.descendants(a, "Conditions").isEmpty() ? "" : Soap.descendants(a, "Conditions").get(0).getAttribute("NotOnOrAfter");
        String signature = sign(id, Soap.text(a, "Issuer"), nameId, notOnOrAfter, audience);
        if (!MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8), first(a, "SignatureValue").getBytes(StandardCharsets.UTF_8))
                || !issuer().equals(Soap.text(a, "Issuer"))) {
            throw new Org.Err("invalid_grant", "invalid assertion", null);
        }
        if (!audience.equals(((Map<String, Object>) org.root.get("adfs")).get("relyingParty"))) throw new Org.Err("invalid_grant", "audience is invalid", null);
        if (Org.millis(notOnOrAfter) < System.currentTimeMillis()) throw new Org.Err("invalid_grant", "expired assertion", null);
        if (!usedAssertions.add(id)) throw new Org.Err("invalid_grant", "assertion replay detected", null);
        Map<String, Object> login = org.login(nameId);
        if (login == null) throw new Org.Err("invalid_grant", "invalid subject: " + nameId, null);
        return (String) login.get("userId");
    }

    private static String first(Element a, String name) {
        List<Element> found = Soap.descendants(a, name);
        return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
    }

    private String issuer() {
        return standIn.getUrl() + "/adfs/services/trust";
    }

    /**
     * Signs with HMAC-SHA256 over only the assertion ID, issuer, NameID, NotOnOrAfter and
     * audience, joined by '|', with a key drawn at random for each instance. A real ADFS signs the
     * whole assertion with an XML Signature made with its certificate's private key. Here only
     * assertions from this same instance verify, and changes to any other part of the assertion go
     * unnoticed by the check in saml.
     */
    private String sign(String... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(samlKey, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(String.join("|", parts).getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The authorize page: a login form; a good login redirects to the app's callback with a code. */
    private void authorize(HttpExchange x, Map<String, String> q, Map<String, String> form) throws Exception {
        Map<String, Object> app = org.app(q.get("client_id"));
        String redirect = q.get("redirect_uri");
        if (app == null || !app.get("callbackUrl").equals(redirect)) {
            StandIn.send(x, 400, "text/html", app == null ? "error=invalid_client_id&error_description=client%20identifier%20invalid"
                    : "error=redirect_uri_mismatch&error_description=redirect_uri%20must%20match%20configuration");
            return;
        }
        String state = q.get("state") == null ? "" : "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8);
        String back = redirect + (redirect.contains("?") ? "&" : "?");
        if (!"code".equals(q.get("response_type"))) {
            redirect(x, back + "error=unsupported_response_type&error_description=response%20type%20not%20supported" + state, null);
            return;
        }
        String error = "";
        if (form != null) {
            Map<String, Object> login = org.login(String.valueOf(form.get("username")));
            if (login != null && login.get("password").equals(form.get("pw"))) {
                String code = UUID.randomUUID().toString().replace("-", "");
                // Only the user, client id, redirect URI and expiry are kept with the code. A
                // code_challenge or scope sent to this page is ignored, so no code_verifier is
                // ever checked at the token endpoint. Salesforce does check the verifier when a
                // challenge was given.
                codes.put(code, new String[] {(String) login.get("userId"), q.get("client_id"), redirect, Long.toString(System.currentTimeMillis() + 900000)});
                redirect(x, back + "code=" + code + state, null);
                return;
            }
            error = "<p>Please check your username and password. If you still can't log in, contact your Salesforce administrator.</p>";
        }
        StandIn.send(x, 200, "text/html; charset=utf-8", "<html><body><form method=\"POST\" action=\"/services/oauth2/authorize?"
                + Soap.escape(x.getRequestURI().getRawQuery()) + "\">" + error + "<input name=\"username\"/><input type=\"password\" name=\"pw\"/>"
                + "<input type=\"submit\" value=\"Log In\"/></form></body></html>");
    }

    private static void redirect(HttpExchange x, String location, String cookie) throws java.io.IOException {
        x.getResponseHeaders().set("Location", location);
        if (cookie != null) x.getResponseHeaders().add("Set-Cookie", cookie);
        StandIn.send(x, 302, null, new byte[0]);
    }

    /**
     * The ADFS sign-on page: a forms login checked against the ADFS users; success sets a cookie and
     * redirects back, and the page then holds the signed SAML response in an auto-posting form.
     */
    private void adfs(HttpExchange x, Map<String, String> q, Map<String, String> form) throws Exception {
        Map<String, Object> adfs = (Map<String, Object>) org.root.get("adfs");
        String rp = q.get("loginToRp");
        if (!adfs.get("relyingParty").equals(rp)) {
            StandIn.send(x, 400, "text/html", "<html><body>MSIS7007: The requested relying party trust '" + Soap.escape(rp) + "' is unspecified or unsupported.</body></html>");
            return;
        }
        String self = standIn.getUrl() + x.getRequestURI().getRawPath() + "?" + x.getRequestURI().getRawQuery();
        String error = "";
        if (form != null) {
            for (Map<String, Object> u : (List<Map<String, Object>>) adfs.get("users")) {
                if (((String) u.get("userName")).equalsIgnoreCase(form.get("UserName")) && u.get("password").equals(form.get("Password"))
                        && "FormsAuthentication".equals(form.get("AuthMethod"))) {
                    String cookie = UUID.randomUUID().toString();
                    cookies.put(cookie, u);
                    redirect(x, self, "MSISAuth=" + cookie + "; path=/adfs; HttpOnly");
                    return;
                }
            }
            error = "Incorrect user ID or password. Type the correct user ID and password, and try again.";
        } else {
            for (String c : String.valueOf(x.getRequestHeaders().getFirst("Cookie")).split(";\\s*")) {
                Map<String, Object> u = c.startsWith("MSISAuth=") ? cookies.get(c.substring(9)) : null;
                if (u != null) {
                    StandIn.send(x, 200, "text/html; charset=utf-8", samlPage((String) u.get("salesforceUser"), rp));
                    return;
                }
            }
        }
        StandIn.send(x, 200, "text/html; charset=utf-8", "<html><body><form method=\"post\" id=\"loginForm\" action=\"" + Soap.escape(self)
                + "\"><span id=\"errorText\">" + error + "</span><input id=\"userNameInput\" name=\"UserName\" type=\"email\"/>"
                + "<input id=\"passwordInput\" name=\"Password\" type=\"password\"/><input id=\"AuthMethod\" type=\"hidden\" name=\"AuthMethod\""
                + " value=\"FormsAuthentication\"/></form></body></html>");
    }

    private String samlPage(String nameId, String rp) {
        long now = System.currentTimeMillis();
        String at = Org.ISO.format(Instant.ofEpochMilli(now));
        String until = Org.ISO.format(Instant.ofEpochMilli(now + 300000));
        String id = "_" + UUID.randomUUID();
        String acs = standIn.getUrl() + "/?so=" + org.organizationId;
        String assertion = "<Assertion xmlns=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"" + id + "\" IssueInstant=\"" + at + "\" Version=\"2.0\"><Issuer>"
                + issuer() + "</Issuer><ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:SignedInfo><ds:SignatureMethod"
                + " Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#hmac-sha256\"/></ds:SignedInfo><ds:SignatureValue>"
                + sign(id, issuer(), nameId, until, rp) + "</ds:SignatureValue></ds:Signature><Subject><NameID>" + Soap.escape(nameId)
                + "</NameID><SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><SubjectConfirmationData NotOnOrAfter=\"" + until
                + "\" Recipient=\"" + acs + "\"/></SubjectConfirmation></Subject><Conditions NotBefore=\"" + at + "\" NotOnOrAfter=\"" + until
                + "\"><AudienceRestriction><Audience>" + Soap.escape(rp) + "</Audience></AudienceRestriction></Conditions><AuthnStatement AuthnInstant=\""
                + at + "\"><AuthnContext><AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport</AuthnContextClassRef>"
                + "</AuthnContext></AuthnStatement></Assertion>";
        String response = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\""
                + at + "\" Destination=\"" + acs + "\"><Issuer xmlns=\"urn:oasis:names:tc:SAML:2.0:assertion\">" + issuer() + "</Issuer><samlp:Status>"
                + "<samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>" + assertion + "</samlp:Response>";
        return "<html><head><title>Working...</title></head><body><form method=\"POST\" name=\"hiddenform\" action=\"" + acs + "\">"
                + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8)) + "\" />"
                + "<noscript><p>Script is disabled. Click Submit to continue.</p><input type=\"submit\" value=\"Submit\" /></noscript></form>"
                + "<script language=\"javascript\">window.setTimeout('document.forms[0].submit()', 0);</script></body></html>";
    }
}
