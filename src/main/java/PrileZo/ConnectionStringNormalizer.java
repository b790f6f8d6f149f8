/*
 * Builds a normalized connection string from a user-supplied one. A table of default property
 * values, keyed by lower-case name, is filled first. The parsed input properties are then written
 * over it under lower-cased names. Finally every entry with a non-empty value is emitted as
 * name=value, joined with ';'. Output names are always lower case, and their order follows
 * Hashtable enumeration, not the input.
 */
package PrileZo;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Stateless: the defaults table is rebuilt on each call, so no caller shares or changes it.
 */
public class ConnectionStringNormalizer
{
  /**
   * Merges the properties of the given connection string over the default property values
   * and builds a connection string from all properties that have non-empty values.
   */
  public static String buildConnectionString(String dataSourceName)
      throws Exception
  {
    // Accumulates the result; its length also decides whether a separator is needed before the
    // next pair.
    StringBuilder cs = new StringBuilder();

    // Default property values, keyed by lower-case property name.
    Hashtable defaultValues = new Hashtable();
    // Each key is lower-cased so that parsed names, which are lower-cased at the override step,
    // hit the same entry. A default whose value is empty only marks a known name and is dropped on
    // output unless the input sets it.
    defaultValues.put("AllOrNone".toLowerCase(), "false");
    defaultValues.put("APIVersion".toLowerCase(), "56.0");
    defaultValues.put("ArchiveMode".toLowerCase(), "False");
    defaultValues.put("AuthScheme".toLowerCase(), "Auto");
    defaultValues.put("AutoCache".toLowerCase(), "false");
    defaultValues.put("BrowsableSchemas".toLowerCase(), "");
    defaultValues.put("BulkAPIConcurrencyMode".toLowerCase(), "Serial");
    defaultValues.put("BulkPollingInterval".toLowerCase(), "500");
    defaultValues.put("BulkQueryTimeout".toLowerCase(), "25");
    defaultValues.put("CacheConnection".toLowerCase(), "");
    defaultValues.put("CacheDriver".toLowerCase(), "");
    // Path defaults keep the %APPDATA% placeholder as literal text; nothing here expands it.
    defaultValues.put("CacheLocation".toLowerCase(), "%APPDATA%\\Acme\\Salesforce Data Provider");
    defaultValues.put("CacheMetadata".toLowerCase(), "false");
    defaultValues.put("CacheTolerance".toLowerCase(), "600");
    defaultValues.put("CallbackURL".toLowerCase(), "http://localhost:33333");
    defaultValues.put("ConnectionLifeTime".toLowerCase(), "0");
    defaultValues.put("ConnectOnOpen".toLowerCase(), "false");
    defaultValues.put("ContinueOnAlterException".toLowerCase(), "false");
    defaultValues.put("CredentialsLocation".toLowerCase(), "%APPDATA%\\Acme\\Salesforce Data Provider\\CredentialsFile.txt");
    defaultValues.put("ExposeConceptualEntities".toLowerCase(), "false");
    defaultValues.put("FilterScope".toLowerCase(), "None");
    defaultValues.put("FirewallPassword".toLowerCase(), "");
    defaultValues.put("FirewallPort".toLowerCase(), "0");
    defaultValues.put("FirewallServer".toLowerCase(), "");
    defaultValues.put("FirewallType".toLowerCase(), "NONE");
    defaultValues.put("FirewallUser".toLowerCase(), "");
    defaultValues.put("IncludeMetadataDescription".toLowerCase(), "NONE");
    defaultValues.put("InitiateOAuth".toLowerCase(), "OFF");
    defaultValues.put("Location".toLowerCase(), "%APPDATA%\\Acme\\Salesforce Data Provider\\Schema");
    defaultValues.put("Logfile".toLowerCase(), "");
    defaultValues.put("LoginURL".toLowerCase(), "");
    defaultValues.put("LogModules".toLowerCase(), "");
    // Values such as -1 and 0 are non-empty strings, so they are still emitted; only empty strings
    // are skipped.
    defaultValues.put("MaxLogFileCount".toLowerCase(), "-1");
    defaultValues.put("MaxLogFileSize".toLowerCase(), "100MB");
    defaultValues.put("MaxRows".toLowerCase(), "-1");
    defaultValues.put("OAuthAccessToken".toLowerCase(), "");
    defaultValues.put("OAuthAccessTokenURL".toLowerCase(), "");
    defaultValues.put("OAuthAuthorizationURL".toLowerCase(), "");
    defaultValues.put("OAuthClientId".toLowerCase(), "");
    defaultValues.put("OAuthClientSecret".toLowerCase(), "");
    defaultValues.put("OAuthExpiresIn".toLowerCase(), "");
    defaultValues.put("OAuthGrantType".toLowerCase(), "CODE");
    defaultValues.put("OAuthJWTCert".toLowerCase(), "");
    defaultValues.put("OAuthJWTCertPassword".toLowerCase(), "");
    defaultValues.put("OAuthJWTCertSubject".toLowerCase(), "*");
    defaultValues.put("OAuthJWTCertType".toLowerCase(), "PFXFILE");
    defaultValues.put("OAuthJWTIssuer".toLowerCase(), "");
    defaultValues.put("OAuthJWTSubject".toLowerCase(), "");
    defaultValues.put("OAuthRefreshToken".toLowerCase(), "");
    defaultValues.put("OAuthServerURL".toLowerCase(), "");
    defaultValues.put("OAuthSettingsLocation".toLowerCase(), "%APPDATA%\\Acme\\Salesforce Data Provider\\OAuthSettings.txt");
    defaultValues.put("OAuthTokenTimestamp".toLowerCase(), "");
    defaultValues.put("OAuthVerifier".toLowerCase(), "");
    defaultValues.put("Offline".toLowerCase(), "false");
    defaultValues.put("Other".toLowerCase(), "");
    defaultValues.put("Password".toLowerCase(), "");
    defaultValues.put("PoolIdleTimeout".toLowerCase(), "60");
    defaultValues.put("PoolMaxSize".toLowerCase(), "100");
    defaultValues.put("PoolMinSize".toLowerCase(), "1");
    defaultValues.put("PoolWaitTime".toLowerCase(), "60");
    defaultValues.put("ProxyAuthScheme".toLowerCase(), "BASIC");
    defaultValues.put("ProxyAutoDetect".toLowerCase(), "False");
    defaultValues.put("ProxyExceptions".toLowerCase(), "");
    defaultValues.put("ProxyPassword".toLowerCase(), "");
    defaultValues.put("ProxyPort".toLowerCase(), "80");
    defaultValues.put("ProxyServer".toLowerCase(), "");
    defaultValues.put("ProxySSLType".toLowerCase(), "AUTO");
    defaultValues.put("ProxyUser".toLowerCase(), "");
    defaultValues.put("PseudoColumns".toLowerCase(), "");
    defaultValues.put("QueryPassthrough".toLowerCase(), "false");
    defaultValues.put("Readonly".toLowerCase(), "false");
    defaultValues.put("RemoveBOMCharacter".toLowerCase(), "false");
    defaultValues.put("ReplaceInvalidUTF8Chars".toLowerCase(), "false");
    defaultValues.put("RTK".toLowerCase(), "");
    defaultValues.put("SecurityToken".toLowerCase(), "");
    defaultValues.put("ServerSideAggregation".toLowerCase(), "true");
    defaultValues.put("SessionTimeout".toLowerCase(), "10");
    defaultValues.put("SkipFormulaFields".toLowerCase(), "false");
    defaultValues.put("SortColumns".toLowerCase(), "false");
    defaultValues.put("SSLServerCert".toLowerCase(), "");
    defaultValues.put("SSOExchangeUrl".toLowerCase(), "");
    defaultValues.put("SSOLoginURL".toLowerCase(), "");
    defaultValues.put("SSOProperties".toLowerCase(), "");
    defaultValues.put("Tables".toLowerCase(), "");
    defaultValues.put("Timeout".toLowerCase(), "60");
    defaultValues.put("UseBulkAPI".toLowerCase(), "false");
    defaultValues.put("UseConnectionPooling".toLowerCase(), "False");
    defaultValues.put("UseDisplayNames".toLowerCase(), "false");
    defaultValues.put("User".toLowerCase(), "");
    defaultValues.put("UserDefinedViews".toLowerCase(), "");
    defaultValues.put("UseSandbox".toLowerCase(), "false");
    defaultValues.put("UseToolingAPI".toLowerCase(), "false");
    defaultValues.put("Verbosity".toLowerCase(), "1");
    defaultValues.put("Views".toLowerCase(), "");
    defaultValues.put("WaitForBulkResults".toLowerCase(), "false");

    // Any exception from parsing leaves the method, and no string is built.
    Hashtable connection_string_parts = ConnectionStringParser.parse(dataSourceName);

    // Override the defaults with the properties from the connection string.
    Enumeration e = connection_string_parts.keys();
    // Input properties replace defaults; names that are not in the defaults table are added as new
    // entries.
    while (e.hasMoreElements())
    {
      String name = (String) e.nextElement();
      String value = (String) connection_string_parts.get(name);
      // Lower-casing merges names that differ only in case, e.g. Timeout=30 and TIMEOUT=45 both
      // land on timeout, and which one wins depends on enumeration order. An empty input value
      // clears the default, so that property is left out.
      defaultValues.put(name.toLowerCase(), value);
    }

    // Now add all values that have a non-empty value to the connection.
    e = defaultValues.keys();
    // Walks the merged table, where defaults and overrides can no longer be told apart.
    while (e.hasMoreElements())
    {
      String name = (String) e.nextElement();
      String value = (String) defaultValues.get(name);
      // Empty values, whether default or set by the input, produce no pair, so an input of
      // Password= gives no password entry.
      if (null == value || 0 == value.length())
      { // Skip properties with an empty value.
        continue;
      }

      // The separator goes only between pairs, so the result never starts or ends with ';'.
      if (cs.length() > 0)
      {
        cs.append(";");
      }

      // Names and values are joined, for example "timeout=30;apiversion=56.0", in whatever order
      // enumeration gives; a value holding ';' or a quote is quoted so that it parses back whole.
      if (value.indexOf(';') >= 0 || value.startsWith("\"") || value.startsWith("'"))
      {
        // Inner double quotes are doubled inside the wrapping quotes, e.g. a;"b becomes "a;""b"
        // and 'x' becomes "'x'"; a value such as a=b with no ';' and no leading quote stays as is.
        value = "\"" + value.replace("\"", "\"\"") + "\"";
      }
      cs.append(name).append("=").append(value);
    }

    // Returns an empty string only when every merged value is empty.
    return cs.toString();
  }

}
