/*
 * Generates a self-signed certificate with keytool in a JUnit temp directory and serves the org
 * over HTTPS with it, then checks which SSLServerCert values let the driver connect. keytool
 * writes the PKCS12 store, which feeds a KeyManagerFactory whose key managers back the server's
 * TLS context. The exported PEM copy is the file the accepting test names. Setup runs once for the
 * class, and the server is stopped after all the tests.
 */
package PrileZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.StandIn;

/** The stand-in over https, with a certificate keytool makes for the test. */
class ServerCertTest {
    @TempDir
    static Path dir;
    static StandIn standIn;
    static String pem;

    @BeforeAll
    static void startHttps() throws Exception {
        String store = dir.resolve("server.p12").toString();
        pem = dir.resolve("server.pem").toString();
        Pkcs12KeyStoreTest.run(LoginTest.KEYTOOL, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store, "-storepass", "secret");
        Pkcs12KeyStoreTest.run(LoginTest.KEYTOOL, "-exportcert", "-rfc", "-alias", "server", "-keystore", store, "-storepass", "secret", "-file", pem);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its certificate and checks none from
        // the client.
        tls.init(factory.getKeyManagers(), null, null);
        standIn = new StandIn(0, Paths.get("stubs", "org.json"), tls);
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    static Connection connect(String serverCert) throws SQLException {
        // A null serverCert leaves the driver on its default trust, which does not know this
        // certificate. Any other value is appended as SSLServerCert.
        return DriverManager.getConnection("jdbc:salesforce:User=admin@example.com;Password=Secret#1;SecurityToken=TOKEN123;LoginURL="
                + standIn.getUrl() + (serverCert == null ? "" : ";SSLServerCert=" + serverCert));
    }

    @Test
    void theNamedCertificateIsAccepted() throws Exception {
        try (Connection c = connect(pem)) {
            // The session's server URL starts with this server's URL, so the login was made to it.
            assertEquals(standIn.getUrl(), c.unwrap(JdbcConnection.class).getSalesforceConnection().getServerUrl().substring(0, standIn.getUrl().length()));
        }
    }

    @Test
    void otherCertificatesAreRefusedAndAStarTakesAny() throws Exception {
        // Without SSLServerCert, or with a value that does not match the server's certificate, the
        // connection fails. A * accepts any certificate.
        assertThrows(SQLException.class, () -> connect(null));
        SQLException e = assertThrows(SQLException.class, () -> connect("00112233445566778899AABBCCDDEEFF00112233"));
        assertTrue(e.getMessage().endsWith("is not trusted."), e.getMessage());
        connect("*").close();
    }
}
