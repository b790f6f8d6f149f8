package PrileZo;

import java.util.List;

/**
 * The connection's settings and capabilities as the engine reads them: the properties of the
 * connection by name, the tables' columns from their describe, and what Salesforce supports
 * (one catalog and one schema). It is also the session the engine's SQL is written for.
 */
public class ConnectionSettings implements Session {
    private final SalesforceConnection connection;

    public ConnectionSettings(SalesforceConnection connection) {
        this.connection = connection;
    }

    public boolean getFlag(ConfigKey key, boolean defaultValue) {
        return connection.getBooleanProperty(key.name(), defaultValue);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return connection.getBooleanProperty(name, defaultValue);
    }

    /** A comma-separated property; the default when it is not set. */
    public String[] getStringArray(ConfigKey key, String[] defaultValue) {
        String value = connection.getProperty(key.name());
        return Strings.isNullOrEmpty(value) ? defaultValue : Strings.split(value, true, ',');
    }

    public boolean isSupported(CapabilityKey key, boolean defaultValue) {
        return false;
    }

    /** The described columns of the object. */
    public Column[] describe(String catalog, String schema, String table) throws QueryException {
        List<ColumnInfo> columns = MetadataHelper.describe(connection, table).getColumns();
        return columns.toArray(new Column[0]);
    }

    /** The table-valued functions the driver runs itself: none. */
    public String[] getTableFunctions() {
        return new String[0];
    }

    public Session getDialect() {
        return this;
    }

    @Override
    public void log(int level, String category, Object message) {
        connection.log(level, category, message);
    }
}
