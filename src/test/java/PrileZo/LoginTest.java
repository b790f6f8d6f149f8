/*
 * Logs in through the JDBC driver with the OAuth JWT bearer scheme and with SAML single sign-on,
 * and checks each session by asking the server for its user name. The PFX files come from
 * Pkcs12KeyStoreTest's helpers, which write into this class's temp dir once useTempDir has pointed
 * them there. register adds each certificate to the standIn org under the connected app's key, the
 * same key that jwt puts in OAuthJWTIssuer. jwt and sso build the connection URLs, and userOf
 * sends a getUserInfo SOAP call over the session a connection holds.
 */
package PrileZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The OAuth JWT bearer and ADFS single sign-on logins through the driver, against the stand-in. */
class LoginTest extends StandInBase {
    /**
     * The issuer of every JWT, and also the app under which register files certificates.
     */
    private static final String APP = "3MVG9StandIn.Driver.ConsumerKey";
    /**
     * Uses the running JDK's own keytool, so the PFX files come from the same JDK whose KeyStore
     * reads them back.
     */
    static final String KEYTOOL = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();

    @TempDir
    static Path dir;

    @BeforeAll
    static void useTempDir() {
        // Pkcs12KeyStoreTest's helpers resolve files against that class's static dir, and JUnit
        // fills it only when that class runs as a test. Pointing it here before any test lets pfx
        // and emptyPassword be called from this class.
        Pkcs12KeyStoreTest.dir = dir;
    }

    /** Registers the PFX's certificate with the connected app, as the org data keeps them. */
    static void register(Path pfx) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(pfx.toFile())) {
            store.load(in, "changeit".toCharArray());
        }
        // Only the first alias is read, which is enough because each file registered here holds a
        // single key entry. The certificate goes in as Base64 text of its DER encoding.
        standIn.org.addCertificate(APP, Base64.getEncoder().encodeToString(store.getCertificate(store.aliases().nextElement()).getEncoded()));
    }

    /**
     * type is PFXFILE with a path, or PFXBLOB with the file's bytes in Base64, and password may be
     * empty. The issuer, subject and login URL are the same for every call.
     */
    static String jwt(String certificate, String type, String password) {
        return "jdbc:salesforce:AuthScheme=OAuthJWT;OAuthJWTCert=" + certificate + ";OAuthJWTCertType=" + type
                + ";OAuthJWTCertPassword=" + password + ";OAuthJWTIssuer=" + APP + ";OAuthJWTSubject=rep@example.com;LoginURL=" + standIn.getUrl();
    }

    /** The user name the session belongs to, asked of Salesforce with the session. */
    static String userOf(Connection c) throws Exception {
        // Unwraps the connection to reuse the session the login produced, then reads userName out
        // of the SOAP reply by XPath.
        XPathReader reply = PartnerSoap.call(c.unwrap(JdbcConnection.class).getSalesforceConnection(), "<getUserInfo xmlns=\"" + PartnerSoap.PARTNER_NS + "\"/>");
        reply.select("/Envelope/Body/getUserInfoResponse/result/userName");
        return reply.getText();
    }

    @Test
    void jwtBearerLoginSignsWithRsaAndEcKeysOfEachCertType() throws Exception {
        // Covers RSA and EC keys under keytool's default and legacy PBE schemes, plus
        // empty-password copies under one PBES2 and one legacy scheme.
        Path rsa = Pkcs12KeyStoreTest.pfx("jwtrsa", "RSA", "changeit");
        Path ec = Pkcs12KeyStoreTest.pfx("jwtec", "EC", "changeit", "keystore.pkcs12.legacy");
        Path rsaNoPassword = Pkcs12KeyStoreTest.emptyPassword(rsa, "PBEWithHmacSHA256AndAES_256");
        Path ecNoPassword = Pkcs12KeyStoreTest.emptyPassword(ec, "PBEWithSHA1AndDESede");
        // Only the two originals are registered. The empty-password copies and the blob carry the
        // same certificates, so they log in under these same registrations.
        register(rsa);
        register(ec);
        String blob = Base64.getEncoder().encodeToString(Files.readAllBytes(rsa));
        List<String> urls = new ArrayList<>(List.of(jwt(rsa.toString(), "PFXFILE", "changeit"), jwt(ec.toString(), "PFXFILE", "changeit"),
                jwt(blob, "PFXBLOB", "changeit"), jwt(rsaNoPassword.toString(), "PFXFILE", ""), jwt(ecNoPassword.toString(), "PFXFILE", "")));
        // Adds EC keys on two larger curves, made with keytool directly because pfx always puts EC
        // keys on secp256r1.
        for (String curve : new String[] {"secp384r1", "secp521r1"}) {
            Path pfx = dir.resolve(curve + ".pfx");
            Pkcs12KeyStoreTest.run(KEYTOOL, "-genkeypair", "-alias", curve, "-keyalg", "EC", "-groupname", curve, "-dname", "CN=" + curve,
                    "-storetype", "PKCS12", "-keystore", pfx.toString(), "-storepass", "changeit");
            register(pfx);
            urls.add(jwt(pfx.toString(), "PFXFILE", "changeit"));
        }
        for (String url : urls) {
            try (Connection c = DriverManager.getConnection(url)) {
                SalesforceConnection sf = c.unwrap(JdbcConnection.class).getSalesforceConnection();
                // The server URL has to carry the API version the connection reports and the org
                // id. The URL under test is the failure message, so a failing variant can be told
                // apart.
                assertEquals(standIn.getUrl() + "/services/Soap/u/" + sf.getProperty("APIVersion") + "/00D000000000001AAA", sf.getServerUrl(), url);
                assertEquals("rep@example.com", userOf(c));
            }
        }
    }

    @Test
    void jwtBearerLoginWithoutAPasswordSignsWithTheKeyOfTheNamedSubject() throws Exception {
        // the second key is named: after one of its kind, and an EC key after an RSA key
        for (String[] algorithms : new String[][] {{"RSA", "RSA"}, {"EC", "EC"}, {"RSA", "EC"}}) {
            // Each round names its files after both algorithms, so the three rounds do not
            // overwrite each other's files.
            String algorithm = algorithms[0] + algorithms[1];
            Path first = Pkcs12KeyStoreTest.pfx("first" + algorithm, algorithms[0], "changeit");
            Path second = Pkcs12KeyStoreTest.pfx("second" + algorithm, algorithms[1], "changeit");
            // Copies the second key entry into the first file, giving one PFX with two keys. Only
            // the second key is registered, so the login works only if the driver signs with that
            // entry.
            Pkcs12KeyStoreTest.run(KEYTOOL, "-importkeystore", "-srckeystore", second.toString(), "-destkeystore", first.toString(),
                    "-srcstorepass", "changeit", "-deststorepass", "changeit");
            register(second);
            // The merged store is saved again under an empty password, so the driver has to open
            // it with no password.
            String url = jwt(Pkcs12KeyStoreTest.emptyPassword(first, "PBEWithSHA1AndDESede").toString(), "PFXFILE", "");
            // The subject is given by its CN alone, although pfx also wrote an O part into it.
            try (Connection c = DriverManager.getConnection(url + ";OAuthJWTCertSubject=CN=second" + algorithm)) {
                assertEquals("rep@example.com", userOf(c));
            }
        }
    }

    @Test
    void jwtBearerLoginFailsOnAWrongPasswordOrAnUnknownCertificate() throws Exception {
        Path rsa = Pkcs12KeyStoreTest.pfx("jwtbad", "RSA", "changeit");
        // With a wrong password the failure comes while signing, before any token request is made.
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(jwt(rsa.toString(), "PFXFILE", "wrong")));
        assertTrue(e.getMessage().startsWith("Could not sign the JWT assertion"), e.getMessage());
        // The right password with a certificate that was never registered: signing succeeds, and
        // the server refuses the assertion.
        e = assertThrows(SQLException.class, () -> DriverManager.getConnection(jwt(rsa.toString(), "PFXFILE", "changeit")));
        assertTrue(e.getMessage().contains("invalid assertion"), e.getMessage());
    }

    /**
     * The same server serves both the SAML login and the Salesforce login. SSOProperties is quoted
     * so that its own semicolons stay inside that one property.
     */
    static String sso(String user, String password) {
        return "jdbc:salesforce:AuthScheme=SSO;SSOLoginURL=" + standIn.getUrl() + ";LoginURL=" + standIn.getUrl()
                + ";SSOProperties='SSOProvider=ADFS;User=" + user + ";Password=" + password + ";RelyingParty=https://saml.salesforce.com'";
    }

    @Test
    void adfsSingleSignOnGivesTheMappedUsersSession() throws Exception {
        // The SSO user is mapped to a different Salesforce user name, and userOf reports that
        // mapped name.
        try (Connection c = DriverManager.getConnection(sso("ray@corp.example", "Adfs#2"))) {
            assertEquals("rep@example.com", userOf(c));
        }
        // A wrong SSO password yields no usable assertion, so the driver fails while parsing the
        // SAML response.
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(sso("ray@corp.example", "wrong")));
        assertTrue(e.getMessage().contains("Failed to parse SAML assertion response"), e.getMessage());
    }
}
