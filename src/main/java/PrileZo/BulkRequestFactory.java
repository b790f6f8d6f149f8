package PrileZo;

/**
 * Makes the HTTP requests of a Bulk API 1.0 job: with the session header and, when the job is
 * PK-chunked, the chunking header (with the chunk size when one is given). The keep-alive choice
 * is not used: the HTTP client keeps its connections as it sees fit.
 */
public class BulkRequestFactory {
    private final SalesforceConnection settings;
    private final boolean chunking;
    private final String chunkSize;

    public BulkRequestFactory(SalesforceConnection settings, boolean keepAlive, boolean chunking, String chunkSize) {
        this.settings = settings;
        this.chunking = chunking;
        this.chunkSize = chunkSize;
    }

    public boolean isChunking() {
        return chunking;
    }

    /** A request to the URL sending the content type (none for a GET); the connection logs it. */
    public HttpRequest createRequest(String url, String contentType, StatementContext environment, LogWriter logger) {
        HttpRequest request = new HttpRequest(settings);
        request.setUrl(url);
        request.setContentType(contentType);
        request.setHeader("X-SFDC-Session", settings.getSessionId());
        if (chunking) request.setHeader("Sforce-Enable-PKChunking", Strings.isNullOrEmpty(chunkSize) ? "true" : "chunkSize=" + chunkSize);
        return request;
    }
}
