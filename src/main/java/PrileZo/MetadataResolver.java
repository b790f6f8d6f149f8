package PrileZo;

/**
 * Finds the describe of a field path from an object for the columns of a SOQL query.
 */
public class MetadataResolver {
    private final SalesforceConnection connection;

    public MetadataResolver(SalesforceConnection connection) {
        this.connection = connection;
    }

    /** The column at the path; null when there is none. */
    public Column resolve(String object, String path) {
        return MetadataHelper.resolveColumn(connection, object, path);
    }
}
