package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a query as a bulk query job and streams the results back in pages.
 */
public class BulkQueryExecutor extends BaseOperation implements Operation {

   private OperationRequest request;
   private EventLogger logger;
   private String queryUrl; // HTTP URL used to query/check a bulk job
   private String jobId; // the jobId of the query
   private String encoding;
   /**
    * Stays true unless CsvResultHandler sees a locator header for a further page; in that case the
    * job must survive for the next call, so execute skips closing it.
    */
   private boolean deleteJob = true;
   private boolean decodeChars;

   @Override
   public String getDescription()
   {
      return null;
   }

   public OperationRequest getRequest()
   {
      return request;
   }

   @Override
   public void execute(OperationRequest request) throws ProviderException
   {
      this.request = request;

      prepare(this.request);
      encoding = BaseOperation.resolveEncoding(request);
      decodeChars = BaseOperation.isDecodeEnabled(request);
      ServiceConnection connection = (ServiceConnection) this.request.getAttribute("connection");
      // e.g. an apiversion property of "52.0" gives the fragment "v52.0".
      String apiVersionUrlFragment = "v" + connection.getProperty("apiversion");
      logger = connection.getLogger();

      // URL used for creating, closing, or checking a job
      String baseUrl = serverUrl.substring(0, serverUrl.indexOf("/Soap/"));
      // The base URL above is the server URL cut just before "/Soap/", so serverUrl must contain
      // that segment. Job URLs are this URL plus "/" + jobId.
      this.queryUrl = CommonUtil.format("{0}/data/{1}/jobs/query", new String[] { baseUrl, apiVersionUrlFragment });

      // Polling interval in ms to check for job completion; default 500 ms
      int pollingInterval = CommonUtil.toInt(this.request.getParameter("BulkPollingInterval"), 500);

      // Timeout given in minutes, converted to 100-nanosecond ticks; default timeout of 25 minutes
      long queryTimeout = CommonUtil.toLong(this.request.getParameter("BulkQueryTimeout"), 25L) * 60L * 10000000L;

      // Page size; default 2000 records
      int pageSize = connection.getIntProperty("BulkPageSize", 2000);

      // RowNextLink, from a previous query, provided the JobId and the pageLocator in the form jobId|pageLocator
      String rowsNextUrl = this.request.getParameter("rows@next");

      // queryTimeout is in 100-ns ticks: the default 25 minutes is 25 * 60 * 10,000,000 =
      // 15,000,000,000, beyond int range, hence long.
      try {
         // start the query job and collect results in pages
         if (CommonUtil.isEmpty(rowsNextUrl)) {
            // createJob stores jobId before polling, so a timeout or failed state still leaves an
            // id for the finally block to close.
            createJob(pollingInterval, queryTimeout);

            // first page
            fetchResultPage(null, pageSize);
         } else // extract out job info and page locator from next url
         {
            // Expects the "jobId|locator" form built in CsvResultHandler.handleHeader; element 1
            // is the page locator.
            String[] rowsNextInfo = CommonUtil.split(rowsNextUrl, "|");
            // Set before fetching so the finally block can close the job once its last page has
            // been read.
            this.jobId = rowsNextInfo[0];

            // following page
            fetchResultPage(rowsNextInfo[1], pageSize);
         }
      } catch (Exception e) {
         // Every failure, including a ProviderException with its own code, is reported here as
         // "500". The finally block still runs.
         throw new ProviderException("500", CommonUtil.errorMessage(e));
      } finally {
         // Close the job unless more pages are still to be read
         if (deleteJob && jobId != null) {
            // Runs only when no further page was announced and a job id exists; a create request
            // that failed before storing an id leaves nothing to close.
            releaseJob((ServiceConnection) request.getAttribute("connection"), jobId,
                  ((QueryInfo) this.request.getAttribute("query")).getStatement().getName());
            try {
               // A normal close uses DELETE; only the polling timeout path aborts with PATCH.
               closeJob(jobId, false); // post close to server.
            } catch (RequestException e) {
               // closing the job is best effort
            }
         }
      }
   }

   /**
    * Fetch the query results for the current job.
    * 
    * @param pageLocator the locator of the page to retrieve, or null for the first page
    * @param pageSize the page size (max number of result rows) to retrieve
    * @throws ProviderException
    */
   private void fetchResultPage(String pageLocator, int pageSize) throws ProviderException
   {
      try {
         // A new page source per call; the page is chosen only by jobId and locator, so no state
         // carries over between execute calls.
         QueryResultPages results = new QueryResultPages(queryUrl, jobId, sessionId, pageLocator, pageSize, this);

         // fetch results via streaming
         StreamingFetcher http = new StreamingFetcher((ServiceConnection) this.request.getAttribute("connection"), results);
         http.run();

         // throw exception if we got one during streaming
         List errors = http.getErrors();
         if (errors.size() > 0) {
            // Only the first error collected during streaming is rethrown; any others are dropped.
            throw (RequestException) errors.get(0);
         }
      } catch (Exception e) {
         // ProviderException passes through with its code intact; anything else is wrapped as
         // "500".
         if (e instanceof ProviderException)
            throw (ProviderException) e;

         throw new ProviderException("500", CommonUtil.errorMessage(e));
      }
   }

   /**
    * Creates a bulk query job, stores its ID and waits for it to complete.
    */
   private void createJob(int pollingInterval, long queryTimeout) throws ProviderException
   {
      // Request used to create the job and then to poll its state
      HttpRequest jobHttpObject = new HttpRequest(request.getContext(), RequestOptions.from(request));
      // This one request object serves the create POST and every status GET; pollJobUntilDone
      // repoints its URL to the job.
      jobHttpObject.setStreamMode("NONE"); // no streaming
      jobHttpObject.setUrl(queryUrl);
      jobHttpObject.setAccept("application/json");
      jobHttpObject.setContentType("application/json");
      jobHttpObject.setAuthorization("Bearer " + this.sessionId); // add session
      jobHttpObject.setLogger(logger);

      // set the operation
      String operation = isQueryAll(request.getContext(), ((QueryInfo) request.getAttribute("query"))) ? "queryAll" : "query";

      // set the api request body
      JsonBuilder jsonRequest = new JsonBuilder();
      // The operation is "queryAll" when isQueryAll holds for the query, otherwise "query".
      jsonRequest.set("/json/operation", operation, JsonType.STRING);
      jsonRequest.set("/json/query", request.getParameter("query"), JsonType.STRING);

      // Parse json response or handle faults
      JobStatusParser parser = new BulkQueryExecutor.JobStatusParser();
      // The same handler and parser are reused for every poll, so the parser always holds the
      // values of the latest response.
      ResponseHandler bulkExceptionHandler = new ResponseHandler(request);
      bulkExceptionHandler.setRootPath("/json");
      bulkExceptionHandler.setParser(parser);

      // create the connection
      HttpConnection bulkQueryJobCreate = BaseOperation.createConnection(jobHttpObject, bulkExceptionHandler, this.request);
      bulkQueryJobCreate.setBody(jsonRequest.toString()); // set the body
      // After the POST the parser holds the new job's id and state.
      bulkQueryJobCreate.post(); // make the connection

      // Store job id
      this.jobId = parser.getJobId();

      // wait for job to complete
      pollJobUntilDone(jobHttpObject, bulkExceptionHandler, parser, pollingInterval, queryTimeout);
   }

   /**
    * Polls until the state is "jobcomplete". It starts from "UNKNOWN", so at least one sleep and
    * GET always happen. The timeout is checked before each poll, and a null state also ends the
    * loop.
    */
   private void pollJobUntilDone(HttpRequest jobHttpObject, ResponseHandler bulkExceptionHandler,
         BulkQueryExecutor.JobStatusParser parser, int pollingInterval, long queryTimeout) throws ProviderException
   {
      String jobState = "UNKNOWN";
      jobHttpObject.setUrl(queryUrl + "/" + this.jobId);

      // Poll until jobState is completed or failed
      long startTime = DateTime.now().getTicks();
      while (jobState != null && !jobState.equals("jobcomplete")) {
         // Both sides are in 100-ns ticks, the same unit as queryTimeout.
         if (DateTime.now().getTicks() - startTime > queryTimeout) {
            // If job state is inprogress or uploadcomplete, abort the job before throwing the timeout exception
            if ("inprogress".equals(jobState) || "uploadcomplete".equals(jobState)) {
               if (logger != null)
                  logger.log(2, "QueryBulkV2", "Abort job with jobId=" + this.jobId);
               // Only a job still running is aborted. Afterwards the finally block in execute also
               // sends a DELETE, since deleteJob is still true.
               closeJob(this.jobId, true); // close the job : kill orphan job in the polling case.
            }
            throw ErrorFactory.create("QueryException", "Bulk query timeout expired.", new Object[0]);
         }

         // check if it has aborted or failed
         if (jobState.equals("aborted") || jobState.equals("failed")) {
            // Checked after the timeout, so a job that failed after the deadline reports the
            // timeout instead.
            throw ErrorFactory.create("500", CommonUtil.formatOne("Query failed with state: [{0}]", jobState), new Object[0]);
         }

         // sleep for polling interval before checking status
         sleepMillis(pollingInterval);

         // request the job state
         bulkExceptionHandler.reset();
         // A new connection per poll, reusing the same request and handler.
         HttpConnection snapshotConnection = BaseOperation.createConnection(jobHttpObject, bulkExceptionHandler, request);
         snapshotConnection.get();

         // update status
         jobState = parser.getState();
      }
   }

   /**
    * Closes a bulk query job, aborting it when requested.
    * 
    * @throws ProviderException
    */

   private void closeJob(String jobId, boolean abortJob) throws ProviderException
   {
      // abortJob true sends PATCH with state "Aborted"; false sends DELETE with a null body.
      HttpRequest jobCloseHttpObject = new HttpRequest(request.getContext(), RequestOptions.from(request));
      jobCloseHttpObject.setStreamMode("NONE"); // no streaming
      jobCloseHttpObject.setUrl(queryUrl + "/" + jobId);
      jobCloseHttpObject.setAccept("application/json");
      jobCloseHttpObject.setContentType("application/json");
      jobCloseHttpObject.setAuthorization("Bearer " + this.sessionId); // add session
      jobCloseHttpObject.setLogger(logger);

      String jsonBody = null;

      // set the api request body
      if (abortJob) {
         JsonBuilder jsonRequest = new JsonBuilder();
         jsonRequest.set("/json/state", "Aborted", JsonType.STRING);
         jsonBody = jsonRequest.toString();
      }

      // send the request
      HttpConnection bulkQueryJobClose = BaseOperation.createConnection(jobCloseHttpObject, null, this.request);
      bulkQueryJobClose.setBody(jsonBody); // set the body
      // abort the job, otherwise delete it
      if (abortJob)
         bulkQueryJobClose.patch();
      else
         bulkQueryJobClose.delete();
   }

   public String getEncoding()
   {
      return encoding;
   }

   /**
    * Simple parser to get the state and id of a job from the response
    */
   class JobStatusParser implements ResponseParser {
      /**
       * Kept lowercased by parseResponse, so callers compare against "jobcomplete", "inprogress",
       * "aborted" and "failed".
       */
      private String state = "UNKNOWN";
      private String jobIdValue = null;

      private JobStatusParser() {}

      public String getState()
      {
         return this.state;
      }

      public String getJobId()
      {
         return this.jobIdValue;
      }

      @Override
      public void parseResponse(OperationRequest response) throws ProviderException
      {
         // Overwritten on every response, so the state reflects the most recent create or poll.
         this.state = response.getResult().getValue("state").toLowerCase();
         this.jobIdValue = response.getResult().getValue("id");
      }
   }

   /**
    * This runs the results request and tracks the pagination via http headers
    */
   class QueryResultPages implements PageSource {

      private final List<ResultRow> rows = new ArrayList<ResultRow>(); // stays empty; rows are streamed by the handler
      private CsvResultHandler handler;

      /**
       * @param queryUrl
       * @param jobId
       * @param sessionId
       * @param pageLocator
       * @param pageSize
       * @param client
       * @throws ProviderException
       */
      public QueryResultPages(String queryUrl, String jobId, String sessionId, String pageLocator, int pageSize,
            BulkQueryExecutor client) throws ProviderException
      {
         HttpRequest getResultsHttpObject = new HttpRequest(client.getRequest().getContext(), RequestOptions.from(client.getRequest()));
         getResultsHttpObject.setStreamMode("NONE"); // no streaming
         // e.g. ".../jobs/query/{jobId}/results?maxRecords=2000&" plus "locator=..." when a
         // locator is given; with no locator the trailing "&" stays.
         String resultUrl = CommonUtil.format("{0}/{1}/results?", new String[] { queryUrl, jobId });

         // set the page size, set to the default if we do not understand the value
         if (pageSize < 1)
            pageSize = 2000;
         // A page size of 0 or below is sent as maxRecords=2000.
         resultUrl = resultUrl + "maxRecords=" + pageSize + "&";

         if (!CommonUtil.isEmpty(pageLocator)) {
            // The locator is URL-encoded because it is placed as a query value.
            resultUrl = resultUrl + "locator=" + CommonUtil.encodeUrl(pageLocator);
         }

         getResultsHttpObject.setUrl(resultUrl);
         getResultsHttpObject.setAccept("text/csv");
         getResultsHttpObject.setAuthorization("Bearer " + sessionId); // add session
         getResultsHttpObject.setLogger(client.logger);
         // Rows go through RowWriter to the request as they stream in, which is why the rows list
         // is never filled.
         this.handler = new CsvResultHandler(getResultsHttpObject, new CsvReader(new RowWriter(client.getRequest())),
               client);
         this.handler.setJobId(jobId); // used for "id|locator"
         this.handler.setPageProvider((PageProvider) client.getRequest().getAttribute("pageprovider"));
      }

      @Override
      public List<ResultRow> getRows() throws Exception
      {
         return this.rows;
      }

      @Override
      public void fetchPages() throws Exception
      {
         // request the results page
         this.handler.get();
      }
   }

   /**
    * Called during content of query when streaming.
    *
    */
   class CsvResultHandler extends HttpConnection {
      private String jobIdPrefix = null;
      private PageProvider pageProvider = null;
      private BulkQueryExecutor owner;

      /**
       * @param httpRequest
       * @param handler
       * @param owner
       */
      public CsvResultHandler(HttpRequest httpRequest, ContentHandler handler, BulkQueryExecutor owner)

            throws ProviderException
      {
         super(httpRequest, handler, owner.getEncoding());
         this.owner = owner;
      }

      // Used for "id|locator"
      public void setJobId(String jobId)
      {
         this.jobIdPrefix = jobId;
      }

      /**
       * Receives the link to the next page found during streaming
       * 
       * @param provider
       */
      public void setPageProvider(PageProvider provider)
      {
         this.pageProvider = provider;
      }

      @Override
      public void handleHeader(String name, String value)
      {
         // The base handling runs first so normal header processing is kept.
         super.handleHeader(name, value);

         // A locator header means more pages follow
         if (name.toLowerCase().equals("sforce-locator")) {
            // An empty locator or the literal "null" marks the last page; deleteJob then stays
            // true and the job is closed.
            if (!CommonUtil.isEmpty(value) && !value.toLowerCase().equals("null")) {
               // tell the pageprovider about the next page
               pageProvider.setNextPageLink(jobIdPrefix + "|" + value);

               // no delete of job because we'll need it later
               this.owner.deleteJob = false;
            }
         }
      }

      @Override
      public void handleCharacters(char[] ch, int start, int length) throws Exception
      {
         // only send when a reader is attached
         if (this.writer != null) {
            // decode characters in CSV
            if (this.owner.decodeChars) {
               char[] decoded = BaseOperation.decode(ch, start, length);
               // decode returns the same array when nothing changed, so the original offsets still
               // apply; a new array is written whole.
               if (decoded == ch) // no change, send as is
               {
                  this.writer.write(ch, start, length); // send data to client reader
               } else {
                  this.writer.write(decoded, 0, decoded.length); // send decoded data to client reader
               }
            } else // not configured to decode, so send as is
            {
               this.writer.write(ch, start, length); // send data to client reader
            }
         }
      }
   }
}
