package PrileZo;

import java.util.List;
import org.w3c.dom.Element;

/**
 * The Bulk API 1.0 procedures (operationname salesforceCreateJob, salesforceCreateBatch,
 * salesforceGetJob, salesforceGetBatch, salesforceGetBatchResults, salesforceGetJobBatchIds,
 * salesforceCloseJob, salesforceAbortJob, salesforceadoQueryBatch). A job's jobInfo and a batch's
 * batchInfo are rows of their values; a batch's results are a row each; QueryBatch runs a query
 * as a job (PK-chunked by ChunkSize) and gives the rows of its result files.
 */
class BulkJobOperations {
    static final String NS = "http://www.force.com/2009/06/asyncapi/dataload";
    private static final String XML = "application/xml; charset=UTF-8";

    /** Sends the body (a GET without one) to the job URL's path in the session; the answer's text. */
    private static String send(StatementContext context, String path, String contentType, String body, boolean chunking) throws QueryException {
        SalesforceConnection connection = context.getConnection();
        HttpRequest request = new BulkRequestFactory(connection, false, chunking, context.getString("ChunkSize"))
                .createRequest(QueryReaderBase.getServerUrl(connection.getServerUrl()) + path, contentType, context, null);
        ResponseReader response = new ResponseReader();
        try {
            request.send(body);
            return response.readResponse(request);
        } catch (FunctionException e) {
            if (response.getLastResponse() != null) throw ProcedureCalls.error(request.getExchange().getStatus(), response.getLastResponse());
            throw QueryException.of(e);
        } finally {
            request.close();
        }
    }

    /** The root element of the XML text. */
    private static Element xml(String text) throws QueryException {
        XPathReader reader = new XPathReader();
        try {
            reader.load(text);
        } catch (FunctionException e) {
            throw QueryException.of(e);
        }
        return reader.getElement();
    }

    /** Writes the values of the answer's root element as a row. */
    private static void row(StatementContext context, String answer) throws QueryException {
        ProcedureCalls.put(context.getRow(), xml(answer), "");
        context.commitRow();
    }

    private static String jobState(String state) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><jobInfo xmlns=\"" + NS + "\"><state>" + state + "</state></jobInfo>";
    }

    private static String job(StatementContext context) throws QueryException {
        return ProcedureCalls.required(context, "JobId", "The JobId is required.");
    }

    static void createJob(StatementContext context) throws QueryException {
        String external = context.getString("ExternalIdColumn");
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><jobInfo xmlns=\"" + NS + "\">"
                + ProcedureCalls.element("operation", ProcedureCalls.lowerFirst(context.getString("Action")))
                + ProcedureCalls.element("object", context.getString("ObjectName"))
                + (external == null ? "" : ProcedureCalls.element("externalIdFieldName", external))
                + ProcedureCalls.element("concurrencyMode", context.getString("ConcurrencyMode"))
                + ProcedureCalls.element("contentType", context.getString("ContentType")) + "</jobInfo>";
        row(context, send(context, "", XML, body, !Strings.isNullOrEmpty(context.getString("ChunkSize"))));
    }

    static void getJob(StatementContext context) throws QueryException {
        row(context, send(context, job(context), null, null, false));
    }

    static void closeJob(StatementContext context) throws QueryException {
        row(context, send(context, job(context), XML, jobState("Closed"), false));
    }

    static void abortJob(StatementContext context) throws QueryException {
        row(context, send(context, job(context), XML, jobState("Aborted"), false));
    }

    /** Adds a batch of the Aggregate (XML records or CSV text) to the job. */
    static void createBatch(StatementContext context) throws QueryException {
        boolean csv = "CSV".equalsIgnoreCase(context.getString("ContentType"));
        row(context, send(context, job(context) + "/batch", csv ? "text/csv; charset=UTF-8" : XML, context.getString("Aggregate"), false));
    }

    static void getBatch(StatementContext context) throws QueryException {
        row(context, send(context, job(context) + "/batch/" + context.getString("BatchId"), null, null, false));
    }

    static void getJobBatchIds(StatementContext context) throws QueryException {
        for (Element batch : XPathReader.children(xml(send(context, job(context) + "/batch", null, null, false)), "batchInfo")) {
            ProcedureCalls.put(context.getRow(), batch, "");
            context.commitRow();
        }
    }

    /**
     * The results of a batch: a row a record of a change job (its id as "result"), or a row a result
     * file of a query job.
     */
    static void getBatchResults(StatementContext context) throws QueryException {
        String answer = send(context, job(context) + "/batch/" + context.getString("BatchId") + "/result", null, null, false);
        if (!answer.trim().startsWith("<")) {
            csv(context, answer, name -> name.equalsIgnoreCase("Id") ? "result" : name.equalsIgnoreCase("Error") ? "Errors_Message" : name);
            return;
        }
        for (Element result : XPathReader.children(xml(answer), "result")) {
            if (XPathReader.children(result, null).isEmpty()) {
                context.setOutput("result", result.getTextContent());
            } else {
                ProcedureCalls.put(context.getRow(), result, "");
                context.setOutput("result", context.getRow().getValue("id"));
            }
            context.commitRow();
        }
    }

    /**
     * Runs the Query as a batch of the job JobId, or of a new query job (PK-chunked by ChunkSize,
     * closed once its batch is in); BatchId reads a batch already made. Waits for the batches and
     * gives the rows of their result files; a failed batch is an error unless SkipErrors is set.
     */
    static void queryBatch(StatementContext context) throws QueryException {
        String job = context.getString("JobId");
        String batch = context.getString("BatchId");
        boolean created = Strings.isNullOrEmpty(job);
        if (created) {
            String query = ProcedureCalls.required(context, "Query", "The Query is required to create a query job.");
            String object = new ProjectionParser().parse(query).getObjectName();
            job = text(xml(send(context, "", XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><jobInfo xmlns=\"" + NS + "\">"
                    + "<operation>query</operation>" + ProcedureCalls.element("object", object)
                    + ProcedureCalls.element("concurrencyMode", context.getString("ConcurrencyMode")) + "<contentType>CSV</contentType></jobInfo>",
                    !Strings.isNullOrEmpty(context.getString("ChunkSize")))), "id");
        }
        if (Strings.isNullOrEmpty(batch)) {
            batch = text(xml(send(context, job + "/batch", "text/csv; charset=UTF-8",
                    ProcedureCalls.required(context, "Query", "The Query or the BatchId is required."), false)), "id");
        }
        if (created) send(context, job, XML, jobState("Closed"), false);
        int interval = context.getConnection().getIntProperty("BulkPollingInterval", 500);
        List<Element> batches;
        for (;;) {
            batches = XPathReader.children(xml(send(context, job + "/batch", null, null, false)), "batchInfo");
            boolean done = true;
            for (Element b : batches) done &= text(b, "state").matches("Completed|Failed|NotProcessed");
            if (done) break;
            sleep(interval);
        }
        boolean chunked = false;
        for (Element b : batches) chunked |= text(b, "id").equals(batch) && text(b, "state").equals("NotProcessed");
        boolean skipErrors = Strings.parseBoolean(context.getString("SkipErrors"), false);
        for (Element b : batches) {
            if (!text(b, "id").equals(batch) && !chunked || text(b, "state").equals("NotProcessed")) continue;
            if (text(b, "state").equals("Failed")) {
                if (skipErrors) continue;
                throw new QueryException("QueryBatch", "The batch " + text(b, "id") + " failed: " + text(b, "stateMessage"));
            }
            String path = job + "/batch/" + text(b, "id") + "/result";
            for (Element result : XPathReader.children(xml(send(context, path, null, null, false)), "result")) {
                csv(context, send(context, path + "/" + result.getTextContent(), null, null, false), name -> name.replace('.', '_'));
            }
        }
    }

    /** Writes the rows of CSV text, each value under the name its header gives; an empty value is null. */
    private static void csv(StatementContext context, String text, java.util.function.UnaryOperator<String> names) throws QueryException {
        List<String[]> rows = ProcedureCalls.csv(text);
        for (int r = 1; r < rows.size(); r++) {
            for (int i = 0; i < rows.get(0).length && i < rows.get(r).length; i++) {
                context.setOutput(names.apply(rows.get(0)[i]), rows.get(r)[i].isEmpty() ? null : rows.get(r)[i]);
            }
            context.commitRow();
        }
    }

    private static String text(Element parent, String name) {
        List<Element> list = XPathReader.children(parent, name);
        return list.isEmpty() ? "" : list.get(0).getTextContent();
    }

    static void sleep(int millis) throws QueryException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new QueryException("", "Interrupted while waiting for the job.");
        }
    }
}
