/*
 * Registers itself with DriverManager when the class loads and accepts URLs by their prefix. It
 * joins the rest of the URL and the connection properties into one semicolon-separated connection
 * string. connect hands that string to JdbcConnection, and getPropertyInfo normalizes and parses
 * it into name and value pairs.
 */
package cdata.jdbc.salesforce;

import PrileZo.ConnectionStringNormalizer;
import PrileZo.ConnectionStringParser;
import PrileZo.JdbcConnection;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The java.sql.Driver for URLs of the form <code>jdbc:salesforce:Name=Value;...</code>.
 * Properties given to connect are added to those of the URL.
 */
public class SalesforceDriver implements Driver {
    public static final String PREFIX = "jdbc:salesforce:";

    static {
        // Registration runs once, at class load; a failure becomes ExceptionInInitializerError,
        // which leaves the class unusable.
        try {
            DriverManager.registerDriver(new SalesforceDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        // The prefix match ignores case, so an upper-case prefix is accepted too.
        return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            // Returns null rather than throwing for other URLs, as the Driver contract asks, so
            // DriverManager can try its other drivers.
            return null;
        }
        return new JdbcConnection(url, connectionString(url, info));
    }

    /** The URL's connection string with the given properties (those not empty) added after it. */
    static String connectionString(String url, Properties info) {
        StringBuilder cs = new StringBuilder(url.substring(PREFIX.length()));
        if (info != null) {
            // stringPropertyNames returns a Set, so the order in which properties are appended is
            // not fixed.
            for (String name : info.stringPropertyNames()) {
                String value = info.getProperty(name);
                if (value.length() == 0) continue;
                // A separator goes only between pairs, never at the start and never after a
                // trailing semicolon.
                if (cs.length() > 0 && cs.charAt(cs.length() - 1) != ';') cs.append(';');
                cs.append(name).append('=');
                // Only values containing a semicolon are quoted, with inner quotes doubled: a;"b
                // becomes "a;""b".
                cs.append(value.indexOf(';') < 0 ? value : "\"" + value.replace("\"", "\"\"") + "\"");
            }
        }
        return cs.toString();
    }

    /** Every property with its effective value, the defaults laid under what is given. */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        try {
            Hashtable parts = ConnectionStringParser.parse(
                    ConnectionStringNormalizer.buildConnectionString(connectionString(url, info)));
            List<DriverPropertyInfo> list = new ArrayList<DriverPropertyInfo>();
            for (Enumeration e = parts.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                DriverPropertyInfo p = new DriverPropertyInfo(name, (String) parts.get(name));
                p.required = name.equals("user") || name.equals("password");
                list.add(p);
            }
            return list.toArray(new DriverPropertyInfo[0]);
        } catch (Exception e) {
            // Any failure while normalizing or parsing is reported as an SQLException that keeps
            // the cause.
            throw new SQLException(e.getMessage(), e);
        }
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
