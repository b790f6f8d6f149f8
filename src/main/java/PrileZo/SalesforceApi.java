package PrileZo;

/**
 * The version of the Salesforce APIs the driver calls: the APIVersion property.
 */
public class SalesforceApi {
    public static String getVersion(ExecutionContext context) {
        return context.getConnection().getProperty("APIVersion");
    }
}
