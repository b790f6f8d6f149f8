package PrileZo;

/**
 * A connection as the metadata providers and operations hold it: SalesforceConnection.
 */
public interface ServiceConnection {
}
