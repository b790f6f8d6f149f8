package PrileZo;

import com.google.gson.JsonObject;
import java.util.List;

/**
 * The Bulk API 2.0 ingest procedures (operationname salesforceCreateJobV2,
 * salesforceUploadJobDataV2, salesforceCloseJobV2, salesforceDeleteJobV2) and the view
 * JobRecordResultsV2 (salesforceJobRecordResultsV2), over the REST resource
 * /services/data/vNN.N/jobs/ingest in the session.
 */
class BulkIngestOperations {
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String DELIMITERS = "BACKQUOTE ` CARET ^ COMMA , PIPE | SEMICOLON ; TAB \t";

    private static String jobs(StatementContext context) {
        return ProcedureCalls.data(context.getConnection()) + "/jobs/ingest";
    }

    private static String job(StatementContext context) throws QueryException {
        return jobs(context) + "/" + ProcedureCalls.required(context, "JobId", "The JobId is required.");
    }

    /**
     * Creates the job of the object and action; with MultiPartRequest its data (CSVFilePath) goes
     * with it, and the job is then complete for processing. The row is the job's information.
     */
    static void createJobV2(StatementContext context) throws QueryException {
        boolean multi = Strings.parseBoolean(context.getString("MultiPartRequest"), false);
        String path = multi ? ProcedureCalls.required(context, "CSVFilePath", "The CSVFilePath is required with MultiPartRequest.") : null;
        JsonObject job = new JsonObject();
        job.addProperty("object", context.getString("ObjectName"));
        job.addProperty("operation", ProcedureCalls.lowerFirst(context.getString("Action")));
        for (String name : new String[] { "ExternalIdColumn", "ColumnDelimiter", "LineEnding" }) {
            String value = context.getString(name);
            if (!Strings.isNullOrEmpty(value)) job.addProperty(name.equals("ExternalIdColumn") ? "externalIdFieldName" : ProcedureCalls.lowerFirst(name), value);
        }
        job.addProperty("contentType", "CSV");
        JsonObject info = ProcedureCalls.json(ProcedureCalls.call(context.getConnection(), "POST", jobs(context), JSON, job.toString()));
        if (multi) {
            upload(context, info.get("contentUrl").getAsString(), LocalFiles.readBytes(context, path, 2));
            info = ProcedureCalls.json(ProcedureCalls.call(context.getConnection(), "PATCH", jobs(context) + "/" + info.get("id").getAsString(), JSON,
                    "{\"state\":\"UploadComplete\"}"));
        }
        ProcedureCalls.put(context.getRow(), info);
        context.commitRow();
    }

    /** PUTs the CSV data to the job's content URL (relative to the server, or whole). */
    private static void upload(StatementContext context, String contentUrl, byte[] data) throws QueryException {
        SalesforceConnection connection = context.getConnection();
        String url = contentUrl.startsWith("http") ? contentUrl : ProcedureCalls.host(connection) + "/" + contentUrl.replaceFirst("^/", "");
        ProcedureCalls.send(ProcedureCalls.request(connection, url, "text/csv", true), "PUT", data, null, "UTF-8");
    }

    /** Uploads the CSV data of CSVFilePath, or Content, to ContentUrl. */
    static void uploadJobDataV2(StatementContext context) throws QueryException {
        String path = context.getString("CSVFilePath");
        String content = context.getString("Content");
        if (Strings.isNullOrEmpty(path) && content == null) throw new ValidationException("The CSVFilePath or the Content is required.");
        upload(context, context.getString("ContentUrl"), Strings.isNullOrEmpty(path)
                ? content.getBytes(java.nio.charset.StandardCharsets.UTF_8) : LocalFiles.readBytes(context, path, 2));
        context.setOutput("Uploaded", "true");
        context.commitRow();
    }

    /** Sets the job's state: UploadComplete (its data is all in) or Aborted. */
    static void closeJobV2(StatementContext context) throws QueryException {
        JsonObject state = new JsonObject();
        state.addProperty("state", context.getString("State"));
        ProcedureCalls.call(context.getConnection(), "PATCH", job(context), JSON, state.toString());
        context.setOutput("Closed", "true");
        context.commitRow();
    }

    static void deleteJobV2(StatementContext context) throws QueryException {
        ProcedureCalls.call(context.getConnection(), "DELETE", job(context), null, null);
        context.setOutput("Deleted", "true");
        context.commitRow();
    }

    /**
     * The records of the job in the RecordState (Successful, Failed or Unprocessed): ID and Created
     * of the result, and the rest of the row as the original CSV row, joined by the ColumnDelimiter.
     */
    static void jobRecordResultsV2(StatementContext context) throws QueryException {
        String state = context.getString("RecordState");
        String kind = state == null ? "" : state.toLowerCase();
        String resource = kind.startsWith("succ") ? "successfulResults" : kind.startsWith("fail") ? "failedResults"
                : kind.startsWith("unpro") ? "unprocessedrecords" : null;
        if (resource == null) throw new ValidationException("The RecordState must be Successful, Failed or Unprocessed.");
        String[] delimiters = DELIMITERS.split(" ");
        String delimiter = ",";
        for (int i = 0; i < delimiters.length; i += 2) delimiter = delimiters[i].equalsIgnoreCase(context.getString("ColumnDelimiter")) ? delimiters[i + 1] : delimiter;
        List<String[]> rows = ProcedureCalls.csv(ProcedureCalls.call(context.getConnection(), "GET", job(context) + "/" + resource, null, null));
        for (int r = 1; r < rows.size(); r++) {
            List<String> original = new java.util.ArrayList<String>();
            for (int i = 0; i < rows.get(0).length && i < rows.get(r).length; i++) {
                String name = rows.get(0)[i];
                if (name.equals("sf__Id")) context.setOutput("ID", rows.get(r)[i]);
                else if (name.equals("sf__Created")) context.setOutput("Created", rows.get(r)[i]);
                else if (!name.startsWith("sf__")) original.add(rows.get(r)[i]);
            }
            context.setOutput("RowFromOriginalCSV", String.join(delimiter, original));
            context.commitRow();
        }
    }
}
