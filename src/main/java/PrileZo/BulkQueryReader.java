/*
 * Runs a Salesforce Bulk API query. It creates a job and a batch from the SOQL text, starts
 * download workers that share a file queue, and turns the downloaded CSV result files into pages
 * for the shared page buffer. processBatches drives the loop: pollBatches, at most once per poll
 * interval, asks the batch tracker for completed batches and queues each result URL for the
 * workers. Each downloaded file is then parsed, paged and deleted before its batch is marked
 * processed. CSV values and row ends arrive through onValue and onEndRow, where the first row of
 * each file is the header and later rows fill the current page. When processing ends the job is
 * closed, and startQuery's cleanup closes the queue, stops the workers and saves the tracker
 * state.
 */
package PrileZo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class BulkQueryReader extends QueryReaderBase implements DataReader, CharHandler, CsvListener {

    /**
     * These standard objects qualify at any API version; names are lower case because startQuery
     * lowers the object name before isSupportedObject compares it.
     */
    private static final String baseObjects[] = new String[] {
            "account", "campaign", "campaignmember", "case",
            "contact", "lead", "loginhistory", "opportunity",
            "task", "user"
    };

    /**
     * These qualify from API version 50 on; the lists below qualify from 51, 53, 54 and 55.
     */
    private static final String extendedObjects[] = new String[] {
            "accountcontactrelation", "accountteammember",
            "aivisitsummary", "asset", "b2bmktactivity", "b2bmktprospect",
            "candidateanswer", "casearticle", "casecomment", "conversationentry",
            "einsteinanswerfeedback", "emailmessage", "engagementscore", "event",
            "eventrelation", "feeditem", "individual", "leadinsight",
            "livechattranscript", "loyaltyledger", "loyaltymembercurrency",
            "loyaltymembertier", "loyaltypartnerproduct", "loyaltyprogrammember",
            "loyaltyprogrampartner", "note", "objectterritory2association", "opportunitycontactrole",
            "opportunityhistory", "opportunitylineitem", "opportunitysplit", "opportunityteammember",
            "pricebook2", "pricebookentry", "product2", "quicktext",
            "quote", "quotelineitem", "replytext", "scoreintelligence",
            "termdocumentfrequency", "transactionjournal", "userrole", "voicecall",
            "workorder", "workorderlineitem"
    };


    private static final String insuranceObjects[] = new String[] {
            "claim", "claimparticipant", "contractlineitem", "customerproperty",
            "insurancepolicy", "insurancepolicyasset", "insurancepolicyparticipant", "productconsumed",
            "productrequired", "servicecontract"
    };


    private static final String serviceObjects[] = new String[] {
            "assignedresource", "conversationdefinitioneventlog", "linkedarticle", "mlretrainingfeedback",
            "taskrelation", "voicecallrecording", "webcart", "workloadunit"
    };


    private static final String workObjects[] = new String[] {
            "changerequest", "incident", "order", "orderitem",
            "problem", "workplan", "workplantemplate"
    };


    private static final String contentObjects[] = new String[] {
            "contentdistribution", "contentdocument", "contentversion", "conversationreason",
            "conversationreasonexcerpt", "conversationreasongroup", "loyaltyaggrpointexprledger", "loyaltyprogrammbrpromotion",
            "loyaltyprogrampartnerledger", "voucher"
    };


    @Override
    public String getLabel() {
        return null;
    }

    /**
     * Logs at level 2 with a fixed prefix, and does nothing until startQuery has set the logger.
     */
    private void logInfo(String message) {
        if (logger != null)
            logger.log(2, "[Salesforce|Batch] ", message);
    }


    // Whether chunking may be used for the object; custom objects always qualify,
    // standard objects depending on the API version
    private boolean isSupportedObject(String objectName)
            throws FunctionException {
        if (objectName.endsWith("__c"))
            return true;

        final double DEFAULT_API_VERSION = 56.0;
        final int VERSION_LOYALTY = 50;
        final int VERSION_INSURANCE = 51;
        final int VERSION_SERVICE = 53;
        final int VERSION_WORK = 54;
        final int VERSION_CONTENT = 55;

        // The version is parsed as a double and truncated, so 54.9 counts as 54 and the content
        // list (55) does not apply; the default 56.0 enables every list below.
        int apiVersion = (int) Strings.parseDouble(queryContext.getString("APIVersion"),
                DEFAULT_API_VERSION);

        for (String baseObject : baseObjects) {
            if (baseObject.equals(objectName))
                return true;
        }

        if (apiVersion >= VERSION_LOYALTY) {
            for (String extendedObject : extendedObjects) {
                if (extendedObject.equals(objectName))
                    return true;
            }
        }

        if (apiVersion >= VERSION_INSURANCE) {
            for (String insuranceObject : insuranceObjects) {
                if (insuranceObject.equals(objectName))
                    return true;
            }
        }

        if (apiVersion >= VERSION_SERVICE) {
            for (String serviceObject : serviceObjects) {
                if (serviceObject.equals(objectName))
                    return true;
            }
        }

        if (apiVersion >= VERSION_WORK) {
            for (String workObject : workObjects) {
                if (workObject.equals(objectName))
                    return true;
            }
        }

        if (apiVersion >= VERSION_CONTENT) {
            for (String contentObject : contentObjects) {
                if (contentObject.equals(objectName))
                    return true;
            }
        }

        return false;
    }

    /**
     * Parses "name=alias;name=alias" into a map keyed by the lower-cased name, so
     * "Id=RecordId;Name=Title" maps "id" to "RecordId" and "name" to "Title"; an empty value gives
     * an empty map.
     */
    private HashMap parseAliasMapping(String value) {
        HashMap mapping = new HashMap();

        if (!Strings.isEmpty(value)) {
            String pairs[] = Strings.split(value, true,
                    ";");

            for (String pair : pairs) {
                String parts[] = Strings.split(pair, true,
                        "=");

                mapping.put(parts[0].toLowerCase(),
                        parts[1]);
            }
        }

        return mapping;
    }

    /**
     * Creates the job and then posts the SOQL text as its first batch, storing jobId and batchId;
     * every later URL is built from jobId.
     */
    private void createJob(boolean parallel)
            throws FunctionException {
        String objectName = queryContext.getString("objectname").toLowerCase();
        HttpRequest connection = requestFactory.createRequest(serverUrl, "application/xml; charset=UTF-8",
                queryContext.getEnvironment(), logger);
        ResponseReader helper = new ResponseReader();

        try {
            // The same XPath reader is reused for every response, so it is reset before each load.
            xpathReader.reset();
            xpathReader.setIgnoreNamespaces(true);
            String query = "<jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\">\r\n" +
                    "  <operation>{0}</operation>\r\n" +
                    "  <object>{1}</object>\r\n" +
                    "  <concurrencyMode>{2}</concurrencyMode>\r\n" +
                    "  <contentType>CSV</contentType>\r\n" +
                    "</jobInfo>";
            String operation = (isQueryAll(queryContext.getEnvironment(),
                    (QueryDefinition) queryContext.getObject("query"))) ? "queryAll" : "query";

            // Placeholders {0} to {2} take the operation, the lowered object name, and Parallel or
            // Serial depending on allowParallel.
            connection.send(Strings.format(query, new String[] {
                    operation, objectName, (parallel) ? "Parallel" :
                    "Serial" }));

            xpathReader.load(helper.readResponse(connection));
            xpathReader.select("/jobInfo/id");
            jobId = xpathReader.getText();
        } catch (Exception ex) {
            // On failure, the last response body is read for the service's error message; if even
            // that cannot be parsed, both exception messages are reported.
            try {
                xpathReader.reset();
                xpathReader.load(helper.getLastResponse());
                xpathReader.select("/error/exceptionMessage");
            } catch (Exception readError) {
                throw new FunctionException("QueryBulk",
                        "Failed to create job: " + Strings.getMessage(ex) +
                                ": " + Strings.getMessage(readError));
            }
            throw new FunctionException("QueryBulk",
                    "Failed to create job: " + xpathReader.getText());
        } finally {
            connection.close();
        }

        // The batch is posted under the job's URL and its id is kept as batchId; with chunking,
        // startQuery waits on this batch before processing.
        connection = requestFactory.createRequest(serverUrl + jobId + "/batch/",
                "text/csv; charset=UTF-8",
                queryContext.getEnvironment(), logger);

        try {
            helper.reset();
            String soql = queryContext.getString("query");
            connection.send(soql);

            xpathReader.reset();
            xpathReader.load(helper.readResponse(connection));
            xpathReader.select("/batchInfo/id");
            batchId = xpathReader.getText();
        } catch (Exception ex) {
            throw new FunctionException("QueryBulk",
                    "Failed to create batch: " + Strings.getMessage(ex));
        } finally {
            connection.close();
        }
    }

    /**
     * Reads the result list of a completed batch and queues one "batchId|resultId|url" entry per
     * result element for the download workers, returning how many were queued.
     */
    private int fetchBatchResults(String batchId) throws FunctionException {
        String resultURL = serverUrl + BulkQueryReader.this
                .jobId + "/batch/" + batchId + "/result";

        logInfo("Fetching results of batch " + batchId);

        HttpRequest connection = requestFactory.createRequest(resultURL, null,
                queryContext.getEnvironment(), logger);

        String response = (new ResponseReader()).readBody(connection);
        connection.close();

        xpathReader.reset();
        xpathReader.setIgnoreNamespaces(true);
        xpathReader.load(response);
        xpathReader.select("/result-list");

        int numResults = 0;

        // Selecting a child moves the reader's position, so the loop reselects /result-list after
        // each child; children are addressed with one-based indexes.
        for (int i = 0; i < xpathReader.getChildCount(); i++) {
            xpathReader.select("/result-list/[" + (i + 1) + "]");
            if (Strings.equalsIgnoreCase("result", xpathReader.getNodeName())) {
                String resultId = xpathReader.getText();
                logInfo("Enqueuing result " + resultId + " for batch " + batchId);
                fileQueue.add(batchId + "|" + resultId +
                        "|" + resultURL + "/" +
                        resultId);
                numResults++;
            }

            xpathReader.select("/result-list");
        }

        logInfo("Batch " + batchId + " had " + numResults + " results");

        return numResults;
    }

    /**
     * Calls closer together than pollInterval milliseconds return at once, so with the default 500
     * a call 200 ms after the last poll does nothing. Otherwise the tracker is refreshed, and each
     * newly completed batch has its results queued and its result count recorded.
     */
    private void pollBatches()
            throws FunctionException {
        long now = System.currentTimeMillis();
        if (now - lastPollTime < pollInterval)
            return;

        lastPollTime = now;
        batchQueue.refresh(logger);

        for (;;) {
            String batchId = batchQueue.nextCompletedBatch();
            if (batchId == null)
                break;

            int count = fetchBatchResults(batchId);
            batchQueue.setResultCount(batchId, count);
        }
    }

    /**
     * Sends a state change to Closed for the job and returns the response body; the connection is
     * closed even if sending fails.
     */
    public String closeJob()
            throws FunctionException {
        HttpRequest connection = requestFactory.createRequest(serverUrl + jobId,
                "application/xml; charset=UTF-8",
                queryContext.getEnvironment(), logger);
        ResponseReader helper = null;

        try {
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\"><state>Closed</state></jobInfo>";
            connection.send(xml);
            helper = new ResponseReader();
            return helper.readResponse(connection);
        } finally {
            connection.close();
        }
    }

    /**
     * Consumes downloaded files until the tracker reports every batch finished. On the way out it
     * closes the chunk writer, any open parser and input stream, and the job.
     */
    private void processBatches(WorkerTask[] workers)
            throws FunctionException {
        TaskResult task = null;

        // Zero makes the first pollBatches call run at once.
        lastPollTime = 0L;

        int nextWorker = 0;
        int lastFile = 0;

        InputStream in = null;

        byte[] buffer = new byte[8192];
        CharDecoder parser = null;

        fileChunker = new ChunkWriter(this);

        try {
            pollBatches();
            while (!batchQueue.isFinished()) {
                pollBatches();

                // Take the next downloaded file, visiting the workers in turn
                for (int i = 0; i < workers.length; i++) {
                    // nextWorker advances before each check, so a scan starts one past the worker
                    // that supplied the last file and still visits every worker once.
                    nextWorker = (nextWorker + 1) % workers.length;
                    WorkerTask worker = workers[nextWorker];
                    if (worker.poll(0)) {
                        task = worker.getResult();
                        break;
                    }

                    // Cleared so that a scan that finds no ready worker leaves task null.
                    task = null;
                }

                if (task == null) {
                    // With no file ready, the loop waits on lock for pollInterval and then polls
                    // batches and scans again.
                    Strings.waitOn(lock, pollInterval);
                    continue;
                }

                String fileName = task.get("filename");
                in = FileStreams.openInput(queryContext, fileName, 0);
                // Each file carries its own header row, so header mode, a fresh parser and a
                // cleared failure are set up per file.
                readingHeader = true;
                parser = QueryReaderBase.createParser(this, queryContext);
                failure = null;

                logInfo("Got next file from download worker, reading file " + fileName);


                try {
                    // Reading stops early once a callback records a failure; a read of zero or
                    // fewer bytes ends the file.
                    while (failure == null) {
                        int count = in.read(buffer);

                        if (count <= 0)
                            break;
                        parser.parse(buffer, 0, count);
                    }
                } catch (Exception ex) {
                    // A failure already recorded by a callback takes precedence over one thrown
                    // later by the parser or stream.
                    if (failure == null)
                        failure = ex;
                }


                try {
                    // Errors from finishing are ignored so the file is still flushed, paged and
                    // deleted; parser is nulled so the finally block does not finish it again.
                    parser.finish(false);
                } catch (Exception ex) {
                }
                parser = null;
                fileChunker.flush();

                // A partly filled last page is handed over here, because onEndRow hands over a
                // page only once it is full.
                if (this.currentPage != null &&
                        this.currentPage.getRowCount() > 0) {
                    pageBuffer.add(this.currentPage);
                    queryContext.notifyPageReady();
                    currentPage = null;
                }

                logInfo("Current file completed, deleting " + fileName);

                try {
                    in.close();
                } catch (Exception ex) {
                }
                Strings.deleteFile(fileName);

                // The batch is marked processed before any stored failure is rethrown.
                batchQueue.markProcessed(task.get("batchid"));

                if (failure != null) {
                    if (failure instanceof FunctionException)
                        throw (FunctionException) failure;
                    else
                        throw new FunctionException("Salesforce",
                                "Could not process data in batch file (" + fileName + "): " + Strings
                                        .getMessage(failure), failure);
                }

                task = null;
            }
        } finally {
            try {
                fileChunker.close();
            } catch (Exception ex) {
            }
            try {
                if (parser != null)
                    parser.finish(true);
            } catch (Exception ex) {
            }

            try {
                if (in != null)
                    in.close();
            } catch (Exception ex) {
            }


            // Runs after every other cleanup step; an exception it throws replaces any exception
            // already leaving the method.
            closeJob();
        }
    }


    /**
     * Reads all settings, creates the job, starts the download workers, and then runs
     * processBatches on the calling thread until all batches are done.
     */
    @Override
    public void startQuery(QueryContext context)
            throws FunctionException {
        queryContext = context;
        initialize(context);
        String batchDirectory = queryContext.getString("batchdownloaddir");
        String objectName = queryContext.getString("objectname").toLowerCase();
        boolean usePersistentHTTP = Strings.parseBoolean(queryContext.getString("usehttpkeepalive"), false);

        boolean allowParallel = Strings.parseBoolean(queryContext.getString("allowparallel"), true);
        // Chunking needs both an object on the supported lists and the bulkQuerySupportsChunking
        // setting, which defaults to true.
        boolean useChunking = (isSupportedObject(objectName) &&
                Strings.parseBoolean(queryContext.getString("bulkQuerySupportsChunking"), true));
        // Each entry is a position in the header list where onEndRow inserts a placeholder column;
        // unparsable entries become 0.
        int numDummyColumns = queryContext.getCount("bulkquerydummyfields");
        unescapeNeeded = isUnescapeNeeded(queryContext);

        if (numDummyColumns > 0) {
            dummyFieldIndexes = new int[numDummyColumns];

            for (int i = 0; i < numDummyColumns; i++) {
                dummyFieldIndexes[i] = Strings.parseInt(
                        queryContext.getString("bulkquerydummyfields",
                                i), 0);
            }
        }


        requestFactory = new BulkRequestFactory(settings, usePersistentHTTP, useChunking,
                queryContext.getString("chunkSize"));

        xpathReader = new XPathReader(null, this);

        aliasMap = parseAliasMapping(queryContext.getString("aliasmapping"));

        SalesforceConnection connection = (SalesforceConnection) context
                .getObject("connection");

        logger = connection.getLogger();

        StateStore stateStore = (StateStore) context
                .getObject("statestore");

        Session session = new ReplicationEndpoint(connection).getSession();

        final int DEFAULT_PAGE_SIZE = 2000;
        final String META_QUERY_TIMEOUT = "BulkQueryTimeout";
        final int DEFAULT_QUERY_TIMEOUT = 20;
        final String META_MAX_THREADS = "MaxThreads";

        final String META_POLLING_INTERVAL = "BulkPollingInterval";
        final int DEFAULT_POLLING_INTERVAL = 500;

        pageSize = Strings.parseInt(queryContext.getString("BulkPageSize"),
                DEFAULT_PAGE_SIZE);
        // The timeout is given in minutes and kept in milliseconds, so the default 20 gives
        // 1,200,000; workers get it back in seconds as queryTimeout / 1000.
        queryTimeout = Strings.parseInt(queryContext.getString(META_QUERY_TIMEOUT),
                DEFAULT_QUERY_TIMEOUT) * 60000;

        final int DEFAULT_MAX_THREADS = 5;

        int maxDownloadWorkers = Strings.parseInt(connection
                .getProperty(META_MAX_THREADS),
                DEFAULT_MAX_THREADS);

        // Without parallel mode only one download worker runs, matching the Serial concurrency
        // requested for the job.
        if (!allowParallel)
            maxDownloadWorkers = 1;

        pollInterval = Strings.parseInt(queryContext.getString(META_POLLING_INTERVAL),
                DEFAULT_POLLING_INTERVAL);

        WorkerTask[] workers = new WorkerTask[maxDownloadWorkers];

        pageBuffer = (PageBuffer) queryContext.getObject("QueryPageBuffer");

        this.serverUrl = QueryReaderBase.getServerUrl(endpoint);


        // The job must exist before the workers start, because their state keys and the batch URLs
        // use jobId.
        createJob(allowParallel);

        try {
            fileQueue = new FileQueue();

            for (int i = 0; i < workers.length; i++) {
                WorkerTask worker = context
                        .startWorker(new BulkResultDownloader(i, fileQueue, batchDirectory, requestFactory),

                                context.getEnvironment());
                worker.setPriority(Thread.NORM_PRIORITY);
                worker.setTimeout(queryTimeout / 1000);
                worker.setRetryCount(1);

                WorkerState state = new WorkerState();
                state.worker = worker;
                // Each worker is stored in the state store under "<jobId>-worker-<index>".
                stateStore.put(jobId + "-worker-" + i, state);
                worker.poll(0);
                workers[i] = worker;
            }

            String jobsURL = serverUrl + jobId + "/batch/";

            // Without chunking the tracker follows the single batch at its own URL; with chunking
            // it follows the job's batch list.
            if (!requestFactory.isChunking()) {
                jobsURL += batchId;
            }
            batchQueue = new BatchTracker(queryContext, requestFactory, jobsURL);

            if (allowParallel && requestFactory.isChunking()) {
                logInfo("Waiting for dummy batch " + batchId + " to initialize");
                batchQueue.waitForBatch(batchId, queryTimeout, pollInterval, logger);
            }

            processBatches(workers);
        } finally {
            // The queue is closed before the workers are stopped, and the tracker state is saved
            // under the session, object and job even when processing fails.
            if (fileQueue != null)
                fileQueue.close();

            for (WorkerTask worker : workers) {
                if (worker != null)
                    worker.stop();
            }

            if (batchQueue != null)
                batchQueue.saveState(session, objectName, jobId);
        }
    }

    /**
     * When unescaping is needed, a returned array that is the same as the input means nothing
     * changed, so the original offset and count still apply; a new array is written whole.
     */
    @Override
    public void writeChars(char[] chars, int offset, int count)
            throws Exception {
        if (this.fileChunker != null)
            if (unescapeNeeded) {
                char[] data = QueryReaderBase.unescape(chars, offset, count);

                if (data == chars) {
                    fileChunker.write(chars, offset, count);
                } else
                    fileChunker.write(data, 0, data.length);
            } else {
                fileChunker.write(chars, offset, count);
            }
    }

    /**
     * Header values are collected, with aliases applied by lower-cased name, only while the page
     * buffer has no field names yet. Data values fill the current page column by column, and empty
     * strings are stored as null.
     */
    @Override
    public void onValue(String value) {
        if (failure != null)
            return;

        if (readingHeader) {
            if (!pageBuffer.isInitialized()) {
                String mapped = value;
                if (aliasMap.containsKey(value.toLowerCase()))
                    mapped = (String) aliasMap
                            .get(value.toLowerCase());
                headerNames.add(mapped);
            }
        } else {
            try {
                // The first value of a row opens a new row in the current page, which onEndRow has
                // set up after the header.
                if (pageRow == 0)
                    currentPage.startRow();
                // columnMap turns the CSV column index into the page field position, stepping over
                // dummy fields.
                currentPage.set(columnMap[pageRow], (Strings
                        .isEmpty(value)) ? null : value);

                pageRow++;
            } catch (FunctionException ex) {
                failure = ex;
            }
        }
    }

    @Override
    public void onEndRow() {
        if (failure != null)
            return;

        // At the end of the header row the page buffer is initialized once with the field names;
        // files read later skip this because the buffer is already initialized.
        if (readingHeader) {
            if (!pageBuffer.isInitialized()) {
                int numColumns = headerNames.size();

                if (dummyFieldIndexes != null) {
                    // Inserts happen in order, so each index counts positions after the earlier
                    // inserts.
                    for (int i = 0; i < dummyFieldIndexes.length; i++)
                        headerNames.add(dummyFieldIndexes[i], "cdata$dummy");
                }

                int j = 0;
                int k = 0;

                // Map each CSV column to its field position, skipping the dummy fields
                columnMap = new int[numColumns];

                // For example, headers A, B, C with dummy index 1 become A, dummy, B, C, giving
                // columnMap {0, 2, 3}.
                for (String headerName : headerNames) {
                    if (!headerName.equals("cdata$dummy"))
                        columnMap[j++] = k;
                    k++;
                }

                String[] fieldNames = headerNames.toArray(new String[

                        headerNames.size()]);

                try {
                    // Capacity is pageSize rows times the field count including dummy columns, so
                    // 2000 rows of 4 fields gives 8000.
                    pageBuffer.initialize(pageSize *
                            headerNames.size(), fieldNames);
                } catch (Exception ex) {
                    this.failure = ex;
                    return;
                }

                // Later files skip header collection because the buffer is already initialized, so
                // the list is no longer read.
                headerNames = null;
            }
            readingHeader = false;
        }

        // pageRow counts values within a row and restarts at every row end, the header's included.
        pageRow = 0;

        // A page is fetched after the header and whenever the current one is full. The full page
        // is handed over and batches are polled, so result downloads keep being queued while a
        // large file is read.
        if (currentPage == null || currentPage
                .isFull()) {
            try {
                pollBatches();

                if (currentPage != null) {
                    pageBuffer.add(this.currentPage);
                    queryContext.notifyPageReady();
                }

                currentPage = pageBuffer.nextPage();
            } catch (FunctionException ex) {
                this.failure = ex;
            }
        }
    }

    /**
     * Monitor used only for waiting between scans when no downloaded file is ready.
     */
    private final Object lock = new Object();


    private String serverUrl;

    private BulkRequestFactory requestFactory;

    private XPathReader xpathReader;

    private FileQueue fileQueue;

    private String jobId;

    private String batchId;

    private BatchTracker batchQueue;

    private int queryTimeout;

    private int pollInterval;

    private LogWriter logger;

    /**
     * First error from a parser callback or the stream; the callbacks check it to ignore later
     * input, and processBatches rethrows it after the file.
     */
    private Exception failure;


    private ChunkWriter fileChunker;

    private int pageSize;

    private PageBuffer pageBuffer;

    private Page currentPage;

    /**
     * Index of the next value within the current CSV row.
     */
    private int pageRow;

    private ArrayList<String> headerNames = new ArrayList();
    private int[] dummyFieldIndexes;
    /**
     * Maps a CSV column index to its field position, counting dummy columns.
     */
    private int[] columnMap;
    private HashMap aliasMap = new HashMap();

    private boolean readingHeader;

    private boolean unescapeNeeded;

    /**
     * Time of the last pollBatches run in milliseconds; zero makes the next call poll at once.
     */
    private long lastPollTime;
}
