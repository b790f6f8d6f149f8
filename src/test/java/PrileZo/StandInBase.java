package PrileZo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import stubs.StandIn;

/** Starts the stand-in Salesforce for a test class and connects to it through the driver. */
public abstract class StandInBase {
    protected static StandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = StandIn.start();
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    /** The connection string of the org's admin, with the extra properties appended. */
    protected static String url(String extra) {
        return "jdbc:salesforce:User=admin@example.com;Password=Secret#1;SecurityToken=TOKEN123;LoginURL="
                + standIn.getUrl() + (extra == null || extra.isEmpty() ? "" : ";" + extra);
    }

    protected static Connection connect(String extra) throws SQLException {
        return DriverManager.getConnection(url(extra));
    }
}
