package PrileZo;

/**
 * The base of the readers that run a query through the Bulk API 1.0: the context they run in, the
 * connection whose session they call with (settings), its SOAP endpoint, and the parser of their
 * result files. They share isQueryAll and the decoding of characters (unescape) with the other
 * operations.
 */
public abstract class QueryReaderBase extends BaseOperation {
    protected QueryContext queryContext;
    protected SalesforceConnection settings;
    protected String endpoint;

    protected void initialize(QueryContext context) {
        settings = context.getConnection();
        endpoint = settings.getServerUrl();
    }

    /** Whether characters that could not be read are replaced by '?' (ReplaceInvalidUTF8Chars). */
    protected static boolean isUnescapeNeeded(QueryContext context) {
        return Strings.parseBoolean(context.getString("ReplaceInvalidUTF8Chars"), false);
    }

    /** The jobs URL of the SOAP endpoint .../services/Soap/u/56.0/...: .../services/async/56.0/job/. */
    protected static String getServerUrl(String endpoint) {
        int soap = endpoint.indexOf("/Soap/");
        return endpoint.substring(0, soap) + "/async/" + endpoint.substring(soap + 6).split("/")[1] + "/job/";
    }

    protected static char[] unescape(char[] chars, int offset, int count) {
        return decode(chars, offset, count);
    }

    /** The parser of a UTF-8 result file, handing its characters to the handler. */
    protected static CharDecoder createParser(CharHandler handler, QueryContext context) {
        return new CharDecoder(handler, "UTF-8");
    }
}
