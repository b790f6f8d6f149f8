package PrileZo;

/**
 * An HttpRequest to a REST API of Salesforce, made with the connection's settings.
 */
public class RestRequest extends HttpRequest {
    public RestRequest(ValueSet input, NetworkSettings settings) {
        super((SalesforceConnection) settings);
    }

    /** The settings of the HTTP client; the driver has one client, so none changes it. */
    public void setConfig(String config) {
    }

    /** The format of the answer (json). */
    public void setFormat(String format) {
        setAccept("application/" + format);
    }
}
