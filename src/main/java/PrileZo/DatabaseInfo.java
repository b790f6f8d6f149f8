package PrileZo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Answers the java.sql.DatabaseMetaData calls of a connection (a proxy's handler): the product,
 * the driver and what the SQL of the driver supports. A call it does not know is refused with
 * SQLFeatureNotSupportedException.
 */
public class DatabaseInfo implements InvocationHandler {
  public static final String CATALOG = "Salesforce";
  public static final String SCHEMA = "Salesforce";
  private final beb connection;

  public DatabaseInfo(beb connection) {
    this.connection = connection;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    SalesforceConnection sf = connection.getSalesforceConnection();
    switch (method.getName()) {
      case "getConnection": return connection;
      case "getURL": return connection.getUrl();
      case "getUserName": return sf.getProperty("User");
      case "isReadOnly": return connection.isReadOnly();
      case "getDatabaseProductName": return "Salesforce";
      case "getDatabaseProductVersion": return sf.getProperty("APIVersion");
      case "getDatabaseMajorVersion": return (int) Double.parseDouble(sf.getProperty("APIVersion"));
      case "getDatabaseMinorVersion": return 0;
      case "getDriverName": return "Salesforce JDBC Driver";
      case "getDriverVersion": return "1.0";
      case "getDriverMajorVersion": return 1;
      case "getDriverMinorVersion": return 0;
      case "getJDBCMajorVersion": return 4;
      case "getJDBCMinorVersion": return 2;
      case "getIdentifierQuoteString": return "\"";
      case "getSearchStringEscape": return "\\";
      case "getExtraNameCharacters": return "";
      case "getCatalogSeparator": return ".";
      case "getCatalogTerm": return "catalog";
      case "getSchemaTerm": return "schema";
      case "getProcedureTerm": return "procedure";
      case "getSQLKeywords":
      case "getNumericFunctions":
      case "getStringFunctions":
      case "getSystemFunctions":
      case "getTimeDateFunctions":
        return "";
      case "getDefaultTransactionIsolation": return Connection.TRANSACTION_NONE;
      case "supportsTransactions": return false;
      case "supportsTransactionIsolationLevel": return (Integer) args[0] == Connection.TRANSACTION_NONE;
      case "getResultSetHoldability": return ResultSet.HOLD_CURSORS_OVER_COMMIT;
      case "supportsResultSetType": return (Integer) args[0] == ResultSet.TYPE_FORWARD_ONLY;
      case "supportsResultSetConcurrency":
        return (Integer) args[0] == ResultSet.TYPE_FORWARD_ONLY && (Integer) args[1] == ResultSet.CONCUR_READ_ONLY;
      case "supportsBatchUpdates":
      case "supportsSavepoints":
      case "supportsGetGeneratedKeys":
      case "supportsStoredProcedures":
      case "supportsMultipleResultSets":
        return false;
      case "getRowIdLifetime": return RowIdLifetime.ROWID_UNSUPPORTED;
      case "nullsAreSortedLow": return true;
      case "nullsAreSortedHigh":
      case "nullsAreSortedAtStart":
      case "nullsAreSortedAtEnd":
        return false;
      case "storesMixedCaseIdentifiers": return true;
      case "supportsMixedCaseIdentifiers":
      case "storesUpperCaseIdentifiers":
      case "storesLowerCaseIdentifiers":
        return false;
      case "unwrap":
        if (((Class<?>) args[0]).isInstance(proxy)) return proxy;
        throw new java.sql.SQLException("Not a wrapper for " + ((Class<?>) args[0]).getName());
      case "isWrapperFor": return ((Class<?>) args[0]).isInstance(proxy);
      case "hashCode": return System.identityHashCode(proxy);
      case "equals": return proxy == args[0];
      case "toString": return "DatabaseMetaData of " + connection.getUrl();
      default:
        throw new SQLFeatureNotSupportedException(method.getName());
    }
  }
}
