/*
 * Connects through DriverManager to the server at standIn's URL and checks what a successful login
 * leaves behind: the session id, the SOAP server URL built from the API version and the org part
 * of that id, property defaults, metadata and the statement type. A wrong password must surface
 * the server's fault text, and the connection-string helpers must keep a quoted password intact.
 */
package PrileZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;

class DriverConnectTest extends StandInBase {

    @Test
    void connectsThroughDriverManagerAndLogsIn() throws Exception {
        // The apiversion property picks the version that appears as u/57.0 in the server URL
        // checked below.
        try (Connection c = connect("apiversion=57.0")) {
            JdbcConnection conn = c.unwrap(JdbcConnection.class);
            SalesforceConnection sf = conn.getSalesforceConnection();
            assertTrue(sf.getSessionId().startsWith("00D000000000001AAA!"));
            assertEquals(standIn.getUrl() + "/services/Soap/u/57.0/00D000000000001AAA", sf.getServerUrl());
            // defaults lie under the given properties, names case-insensitive
            assertEquals("25", sf.getProperty("BULKQUERYTIMEOUT"));
            assertEquals("Salesforce", c.getMetaData().getDatabaseProductName());
            try (Statement s = c.createStatement()) {
                assertTrue(s instanceof cdata.jdbc.salesforce.SalesforceStatement);
            }
        }
    }

    @Test
    void wrongPasswordFailsWithTheServersFault() {
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:salesforce:User=admin@example.com;Password=wrong;SecurityToken=TOKEN123;LoginURL=" + standIn.getUrl()));
        assertTrue(e.getMessage().startsWith("INVALID_LOGIN: Invalid username, password, security token"), e.getMessage());
    }

    @Test
    void quotedPasswordWithSemicolonSurvivesTheDefaults() throws Exception {
        // Inside the quoted value the doubled quote is one quote and the semicolon is not a
        // separator, so 'a;b''c' parses to a;b'c; keys come back in lower case.
        Hashtable<?, ?> parts = ConnectionStringParser.parse(
                ConnectionStringNormalizer.buildConnectionString("Password='a;b''c';Timeout=5"));
        assertEquals("a;b'c", parts.get("password"));
        assertEquals("5", parts.get("timeout"));
        assertFalse(parts.containsKey("rtk"));
    }
}
