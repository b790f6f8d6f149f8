/*
 * Runs a page source's fetch, catching any exception: the exception is logged and kept as a
 * RequestException in a list that getErrors returns after run.
 */
package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the pages of a page source, keeping what fails as RequestExceptions (getErrors) instead
 * of throwing it.
 */
public class StreamingFetcher {
    private final ServiceConnection connection;
    private final PageSource source;
    private final List<RequestException> errors = new ArrayList<RequestException>();

    public StreamingFetcher(ServiceConnection connection, PageSource source) {
        this.connection = connection;
        this.source = source;
    }

    public void run() {
        try {
            source.fetchPages();
        } catch (Exception e) {
            connection.getLogger().log(1, "[Salesforce|Bulk] ", e);
            // A CoreException keeps its code; any other exception that is not a RequestException
            // gets an empty code, with its text from Strings.getMessage.
            errors.add(e instanceof RequestException ? (RequestException) e
                    : new RequestException(e instanceof CoreException ? ((CoreException) e).getCode() : "", Strings.getMessage(e)));
        }
    }

    public List getErrors() {
        return errors;
    }
}
