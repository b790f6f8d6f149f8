package PrileZo;

import java.util.Arrays;

/**
 * The base of the operations that call Salesforce's REST resources: the session they call with
 * (prepare), the charset and decoding of what they read, the connections they open, and whether
 * a query reads deleted records too.
 */
public abstract class BaseOperation {
    protected String serverUrl;
    protected String sessionId;

    /** Takes the session of the request's connection. */
    protected void prepare(OperationRequest request) {
        SalesforceConnection connection = request.getContext().getConnection();
        serverUrl = connection.getServerUrl();
        sessionId = connection.getSessionId();
    }

    /** The charset of a response that names none: the request's Charset, else UTF-8. */
    public static String resolveEncoding(OperationRequest request) {
        return Strings.firstNonEmpty(request.getParameter("Charset"), "UTF-8");
    }

    /** Whether characters that could not be read are replaced by '?' (ReplaceInvalidUTF8Chars). */
    public static boolean isDecodeEnabled(OperationRequest request) {
        return Strings.parseBoolean(request.getParameter("ReplaceInvalidUTF8Chars"), false);
    }

    public static HttpConnection createConnection(HttpRequest request, ContentHandler handler, OperationRequest operation) {
        return new HttpConnection(request, handler, resolveEncoding(operation));
    }

    /**
     * The characters with each one that could not be read (U+FFFD) replaced by '?': the same array
     * when there is none, else a new array of the given characters only.
     */
    public static char[] decode(char[] chars, int offset, int count) {
        int i = offset;
        while (i < offset + count && chars[i] != '\uFFFD') i++;
        if (i == offset + count) return chars;
        char[] decoded = Arrays.copyOfRange(chars, offset, offset + count);
        for (int j = i - offset; j < count; j++) {
            if (decoded[j] == '\uFFFD') decoded[j] = '?';
        }
        return decoded;
    }

    /** queryAll, which reads deleted and archived records too, in ArchiveMode (the request's, else the connection's). */
    protected static boolean isQueryAll(StatementContext context, QueryInfo query) {
        return Strings.parseBoolean(context.getString("ArchiveMode"), false)
                || context.getConnection().getBooleanProperty("ArchiveMode", false);
    }

    /** Logs that the statement lets the job go. */
    protected static void releaseJob(ServiceConnection connection, String jobId, String statement) {
        connection.getLogger().log(2, "[Salesforce|Bulk] ", "Releasing job " + jobId + " of " + statement);
    }

    protected static void sleepMillis(int millis) throws ProviderException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ProviderException("", "Interrupted while waiting for the job.", e);
        }
    }
}
