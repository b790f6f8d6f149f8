// Part of the stand-in for Salesforce (stubs/): Bulk API 1.0 (jobs, batches, results, PK chunking)
// and Bulk API 2.0 (query and ingest jobs), running their SOQL and records over the org. Not part
// of the driver.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Element;
import stubs.Soap.Fault;

/** Bulk jobs: a job holds batches; a batch holds its request, its rows and, for changes, one result a row. */
@SuppressWarnings("unchecked")
public class Bulk {
    static final String NS = "http://www.force.com/2009/06/asyncapi/dataload";
    private final StandIn standIn;
    private final Org org;
    final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    /** Bulk 1.0 batches and Bulk 2.0 query jobs made so far, as the limits resource counts them. */
    final AtomicLong batchCount = new AtomicLong();
    final AtomicLong queryJobCount = new AtomicLong();

    static class Job {
        String id;
        String operation;
        String object;
        String user;
        String externalIdField;
        String contentType = "CSV";
        String concurrency = "Parallel";
        String state = "Open";
        String created = Org.now();
        String version;
        String upload;
        int chunk;
        boolean v2;
        final List<Batch> batches = new ArrayList<>();
    }

    static class Batch {
        String id;
        String state = "Queued";
        String message;
        String request;
        String created = Org.now();
        long readyAt;
        Predicate<Map<String, Object>> range;
        String[] header;
        final List<String[]> rows = new ArrayList<>();
        /** One a row of a change job: id, success, created, error. */
        final List<String[]> results = new ArrayList<>();
        int failed;
    }

    Bulk(StandIn standIn) {
        this.standIn = standIn;
        this.org = standIn.org;
    }

    private String id(String prefix) {
        return prefix + String.format("%012d", ids.incrementAndGet()) + "AAA";
    }

    private boolean query(Job j) {
        return j.operation.startsWith("query");
    }

    /** A batch's state: InProgress until the stand-in's job delay has passed. */
    private String state(Batch b) {
        return System.currentTimeMillis() < b.readyAt ? "InProgress" : b.state;
    }

    // ---- Bulk API 1.0

    void handleV1(HttpExchange x, String body) throws Exception {
        String[] p = x.getRequestURI().getPath().split("/");
        String post = x.getRequestMethod().equals("POST") ? body : null;
        try {
            String user = standIn.user(x.getRequestHeaders().getFirst("X-SFDC-Session"));
            if (user == null) throw new Org.Err("InvalidSessionId", "Invalid session id", null);
            if (p.length < 5 || !p[4].equals("job")) throw new Org.Err("InvalidUrl", "Unknown resource: " + x.getRequestURI().getPath(), null);
            if (p.length == 5) {
                if (post == null) throw new Org.Err("InvalidUrl", "Jobs are created by POST", null);
                Element info = Soap.parse(post).getDocumentElement();
                Job j = create(user, p[3], Soap.opt(info, "operation"), Soap.opt(info, "object"), Soap.opt(info, "externalIdFieldName"), false);
                j.contentType = Soap.opt(info, "contentType") == null ? "CSV" : Soap.opt(info, "contentType");
                j.concurrency = Soap.opt(info, "concurrencyMode") == null ? "Parallel" : Soap.opt(info, "concurrencyMode");
                // Only CSV and XML are accepted in this stub, while the Bulk API 1.0 service also
                // takes JSON and the zipped ZIP_CSV, ZIP_XML and ZIP_JSON types.
                if (!j.contentType.matches("CSV|XML")) throw new Org.Err("InvalidJob", "Unsupported content type: " + j.contentType, null);
                String pk = x.getRequestHeaders().getFirst("Sforce-Enable-PKChunking");
                if (pk != null && !pk.trim().equalsIgnoreCase("false")) {
                    if (!query(j)) throw new Org.Err("InvalidJob", "PK chunking is only supported for query and queryAll jobs", null);
                    // Only the chunkSize option of the Sforce-Enable-PKChunking header is read.
                    // The service also honours parent and startRow, which this stub ignores.
                    Matcher m = Pattern.compile("(?i)chunkSize=(\\d+)").matcher(pk);
                    j.chunk = m.find() ? Integer.parseInt(m.group(1)) : 100000;
                    if (j.chunk < 1 || j.chunk > 250000) throw new Org.Err("InvalidJob", "Chunk size must be between 1 and 250000", null);
                }
                jobs.put(j.id, j);
                xml(x, 201, jobXml(j));
                return;
            }
            Job j = jobs.get(p[5]);
            if (j == null || j.v2) throw new Org.Err("InvalidJob", "Invalid job id: " + p[5], null);
            if (p.length == 6) {
                if (post != null) {
                    String state = Soap.opt(Soap.parse(post).getDocumentElement(), "state");
                    if (!"Closed".equals(state) && !"Aborted".equals(state)) throw new Org.Err("InvalidJob", "Invalid state: " + state, null);
                    if (!j.state.equals("Open")) throw new Org.Err("InvalidJobState", "Job is not open: " + j.state, null);
                    j.state = state;
                }
                xml(x, 200, jobXml(j));
                return;
            }
            Batch b = null;
            for (Batch each : j.batches) {
                if (p.length > 7 && each.id.equals(p[7])) b = each;
            }
            if (p.length == 7 && post != null) {
                if (!j.state.equals("Open")) throw new Org.Err("InvalidJobState", "Job is not open: " + j.state, null);
                b = batch(j, post);
                if (j.chunk > 0) chunk(j, b);
                else run(j, b);
                xml(x, 201, batchXml(b, "Queued"));
            } else if (p.length == 7) {
                StringBuilder sb = new StringBuilder("<batchInfoList xmlns=\"" + NS + "\">");
                for (Batch each : j.batches) sb.append(batchXml(each, null).replace(" xmlns=\"" + NS + "\"", ""));
                xml(x, 200, sb.append("</batchInfoList>").toString());
            } else if (b == null) {
                throw new Org.Err("InvalidBatch", "Invalid batch id: " + p[7], null);
            } else if (p.length == 8) {
                xml(x, 200, batchXml(b, null));
            } else if (p[8].equals("request")) {
                StandIn.send(x, 200, j.contentType.equals("CSV") ? "text/csv" : "application/xml", b.request);
            } else if (!p[8].equals("result") || !state(b).matches("Completed|Failed")) {
                throw new Org.Err("InvalidBatch", "Batch not completed", null);
            } else if (!query(j)) {
                StringBuilder sb = new StringBuilder(j.contentType.equals("XML") ? "<results xmlns=\"" + NS + "\">" : "\"Id\",\"Success\",\"Created\",\"Error\"\n");
                for (String[] r : b.results) {
                    sb.append(j.contentType.equals("CSV") ? csv(r) : "<result><id>" + r[0] + "</id><success>" + r[1] + "</success><created>" + r[2] + "</created>"
                            + (r[3].isEmpty() ? "" : "<errors><message>" + Soap.escape(r[3]) + "</message></errors>") + "</result>");
                }
                StandIn.send(x, 200, j.contentType.equals("CSV") ? "text/csv" : "application/xml", sb.append(j.contentType.equals("XML") ? "</results>" : "").toString());
            } else if (p.length == 9) {
                // A completed query batch always lists exactly one result in this stub, while the
                // service may split a large result into several result files.
                xml(x, 200, "<result-list xmlns=\"" + NS + "\">" + (b.state.equals("Completed") ? "<result>752" + b.id.substring(3) + "</result>" : "") + "</result-list>");
            } else if (p[9].equals("752" + b.id.substring(3))) {
                StandIn.send(x, 200, "text/csv; charset=UTF-8", csv(b.header, b.rows));
            } else {
                throw new Org.Err("InvalidBatch", "Invalid result id: " + p[9], null);
            }
        } catch (Org.Err e) {
            xml(x, 400, "<error xmlns=\"" + NS + "\"><exceptionCode>" + e.code + "</exceptionCode><exceptionMessage>" + Soap.escape(e.getMessage()) + "</exceptionMessage></error>");
        }
    }

    private static void xml(HttpExchange x, int status, String body) throws java.io.IOException {
        StandIn.send(x, status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
    }

    private Job create(String user, String version, String operation, String object, String externalIdField, boolean v2) throws Org.Err {
        Map<String, Object> o = object == null ? null : org.object(object);
        String code = v2 ? "INVALIDJOB" : "InvalidJob";
        if (operation == null || !operation.matches("query|queryAll|insert|update|upsert|delete|hardDelete")) throw new Org.Err(code, "Invalid operation: " + operation, null);
        if (o == null && (!v2 || !operation.startsWith("query"))) throw new Org.Err(code, "Unable to find object: " + object, null);
        if (operation.equals("upsert") && externalIdField == null) {
            throw new Org.Err(code, "External ID was blank for " + object + ". An External ID must be specified for upsert.", null);
        }
        Job j = new Job();
        j.id = id("750");
        j.user = user;
        j.version = version.replaceFirst("^v", "");
        j.operation = operation;
        j.object = o == null ? null : (String) o.get("name");
        j.externalIdField = externalIdField;
        j.v2 = v2;
        return j;
    }

    private Batch batch(Job j, String request) {
        Batch b = new Batch();
        b.id = id("751");
        b.request = request;
        j.batches.add(b);
        if (!j.v2 || query(j)) (j.v2 ? queryJobCount : batchCount).incrementAndGet();
        return b;
    }

    /** PK chunking: the batch itself is not processed; one batch for each chunkSize ids of the object runs its query. */
    private void chunk(Job j, Batch b) {
        b.state = "NotProcessed";
        b.readyAt = System.currentTimeMillis() + standIn.jobDelay;
        try {
            new Soql(org, j.user, b.request);
        } catch (Fault f) {
            b.state = "Failed";
            b.message = "InvalidBatch : Failed to process query: " + f.getMessage();
            return;
        }
        List<String> all = new ArrayList<>();
        for (Map<String, Object> r : Org.records(org.object(j.object))) {
            if (j.operation.equals("queryAll") || !Org.deleted(r)) all.add((String) r.get("Id"));
        }
        all.sort(null);
        for (int i = 0; i < Math.max(1, all.size()); i += j.chunk) {
            String low = all.isEmpty() ? "" : all.get(i);
            String high = all.isEmpty() ? "" : all.get(Math.min(i + j.chunk, all.size()) - 1);
            Batch c = batch(j, b.request);
            c.range = r -> ((String) r.get("Id")).compareTo(low) >= 0 && ((String) r.get("Id")).compareTo(high) <= 0;
            run(j, c);
        }
    }

    /** Runs a batch at once; its results show after the stand-in's job delay. */
    private void run(Job j, Batch b) {
        // The work is done at once, inside the request, and only the reported state waits for
        // jobDelay. The service instead processes queued batches asynchronously.
        b.readyAt = System.currentTimeMillis() + standIn.jobDelay;
        try {
            if (query(j)) {
                Soql q = new Soql(org, j.user, b.request);
                if (q.aggregate || q.countOnly) throw new Fault("FUNCTIONALITY_NOT_ENABLED", "FUNCTIONALITY_NOT_ENABLED: Aggregate queries are not supported by the Bulk API");
                if (j.object == null) j.object = (String) q.obj.get("name");
                if (!q.obj.get("name").equals(j.object)) throw new Fault("INVALID_TYPE", "INVALID_TYPE: the object of the query is not the job's object " + j.object);
                b.header = new String[q.items.size()];
                for (int i = 0; i < b.header.length; i++) b.header[i] = String.join(".", q.items.get(i).path);
                for (Object row : q.run(j.operation.equals("queryAll"), b.range)) b.rows.add(q.cells(row));
            } else {
                rows(j, b);
                for (String[] row : b.rows) b.results.add(change(j, b.header, row));
            }
            b.state = "Completed";
        } catch (Fault f) {
            b.state = "Failed";
            b.message = "InvalidBatch : Failed to process query: " + f.getMessage();
        } catch (Exception e) {
            b.state = "Failed";
            b.message = "InvalidBatch : " + e.getMessage();
        }
    }

    /** The header and rows of a change batch: CSV, or XML sObjects. */
    private void rows(Job j, Batch b) throws Exception {
        if (j.contentType.equals("CSV")) {
            List<String[]> rows = parseCsv(b.request);
            if (rows.isEmpty()) throw new IllegalArgumentException("No header in the CSV data");
            b.header = rows.remove(0);
            b.rows.addAll(rows);
            return;
        }
        List<Map<String, String>> records = new ArrayList<>();
        Set<String> names = new LinkedHashSet<>();
        for (Element s : Soap.children(Soap.parse(b.request).getDocumentElement(), "sObject")) {
            Map<String, String> r = new LinkedHashMap<>();
            for (Element f : Soap.children(s, null)) r.put(f.getLocalName(), f.getTextContent());
            names.addAll(r.keySet());
            records.add(r);
        }
        b.header = names.toArray(new String[0]);
        for (Map<String, String> r : records) {
            String[] row = new String[b.header.length];
            for (int i = 0; i < row.length; i++) row[i] = r.getOrDefault(b.header[i], "");
            b.rows.add(row);
        }
    }

    /** Applies one row of a change job; its result: id, success, created, error. */
    private String[] change(Job j, String[] header, String[] row) {
        Map<String, String> values = new LinkedHashMap<>();
        List<String> toNull = new ArrayList<>();
        String id = null;
        for (int i = 0; i < header.length && i < row.length; i++) {
            if (header[i].equalsIgnoreCase("Id")) id = row[i].isEmpty() ? null : row[i];
            else if (row[i].equals("#N/A")) toNull.add(header[i]);
            else if (!row[i].isEmpty()) values.put(header[i], row[i]);
        }
        boolean created = false;
        try {
            switch (j.operation) {
                case "insert": id = org.save(j.object, null, values, toNull, j.user); created = true; break;
                case "upsert":
                    id = org.match(j.object, j.externalIdField, values, id);
                    created = id == null;
                    id = org.save(j.object, id, values, toNull, j.user);
                    break;
                case "update":
                    if (id == null) throw new Org.Err("MISSING_ARGUMENT", "Id not specified in an update call", null);
                    org.save(j.object, id, values, toNull, j.user);
                    break;
                default:
                    if (id == null) throw new Org.Err("MISSING_ARGUMENT", "Id not specified in a delete call", null);
                    org.delete(id, null);
            }
            return new String[] {id, "true", String.valueOf(created), ""};
        } catch (Org.Err e) {
            return new String[] {id == null ? "" : id, "false", "false", e.code + ":" + e.getMessage() + ":" + (e.fields == null ? "" : e.fields) + " --"};
        }
    }

    private String jobXml(Job j) {
        int[] n = new int[4];
        int processed = 0;
        int failed = 0;
        for (Batch b : j.batches) {
            String s = state(b);
            if (s.matches("Queued|InProgress|Completed|Failed")) n[List.of("Queued", "InProgress", "Completed", "Failed").indexOf(s)]++;
            if (s.equals("Completed")) {
                processed += query(j) ? b.rows.size() : b.results.size();
                failed += b.results.stream().filter(r -> r[1].equals("false")).count();
            }
        }
        // numberRetries and all the processing-time fields are always 0 in this stub, unlike the
        // service, which reports measured values.
        return "<jobInfo xmlns=\"" + NS + "\"><id>" + j.id + "</id><operation>" + j.operation + "</operation><object>" + j.object + "</object>"
                + (j.externalIdField == null ? "" : "<externalIdFieldName>" + j.externalIdField + "</externalIdFieldName>") + "<createdById>" + j.user
                + "</createdById><createdDate>" + j.created + "</createdDate><systemModstamp>" + j.created + "</systemModstamp><state>" + j.state
                + "</state><concurrencyMode>" + j.concurrency + "</concurrencyMode><contentType>" + j.contentType + "</contentType><numberBatchesQueued>" + n[0]
                + "</numberBatchesQueued><numberBatchesInProgress>" + n[1] + "</numberBatchesInProgress><numberBatchesCompleted>" + n[2]
                + "</numberBatchesCompleted><numberBatchesFailed>" + n[3] + "</numberBatchesFailed><numberBatchesTotal>" + j.batches.size()
                + "</numberBatchesTotal><numberRecordsProcessed>" + processed + "</numberRecordsProcessed><numberRetries>0</numberRetries><apiVersion>" + j.version
                + "</apiVersion><numberRecordsFailed>" + failed + "</numberRecordsFailed><totalProcessingTime>0</totalProcessingTime>"
                + "<apiActiveProcessingTime>0</apiActiveProcessingTime><apexProcessingTime>0</apexProcessingTime></jobInfo>";
    }

    private String batchXml(Batch b, String state) {
        if (state == null) state = state(b);
        boolean done = state.equals("Completed");
        return "<batchInfo xmlns=\"" + NS + "\"><id>" + b.id + "</id><jobId>" + jobOf(b) + "</jobId><state>" + state + "</state>"
                + (b.message == null || !state.equals("Failed") ? "" : "<stateMessage>" + Soap.escape(b.message) + "</stateMessage>") + "<createdDate>" + b.created
                + "</createdDate><systemModstamp>" + b.created + "</systemModstamp><numberRecordsProcessed>" + (done ? Math.max(b.rows.size(), b.results.size()) : 0)
                + "</numberRecordsProcessed><numberRecordsFailed>" + (done ? b.results.stream().filter(r -> r[1].equals("false")).count() : 0)
                + "</numberRecordsFailed><totalProcessingTime>0</totalProcessingTime><apiActiveProcessingTime>0</apiActiveProcessingTime>"
                + "<apexProcessingTime>0</apexProcessingTime></batchInfo>";
    }

    private String jobOf(Batch b) {
        for (Job j : jobs.values()) {
            if (j.batches.contains(b)) return j.id;
        }
        return null;
    }

    // ---- Bulk API 2.0

    void handleV2(HttpExchange x, String body) throws Exception {
        String[] p = x.getRequestURI().getPath().split("/");
        String method = x.getRequestMethod();
        Map<String, String> q = StandIn.form(x.getRequestURI().getRawQuery());
        String user = standIn.bearer(x);
        if (user == null) {
            Rest.json(x, 401, Rest.error("INVALID_SESSION_ID", "Session expired or invalid"));
            return;
        }
        try {
            boolean queryJobs = p[5].equals("query");
            if (p.length == 6 && method.equals("POST")) {
                Map<String, Object> in = (Map<String, Object>) Json.parse(body);
                String operation = (String) in.get("operation");
                if (queryJobs != (operation != null && operation.startsWith("query"))) throw new Org.Err("INVALIDJOB", "Invalid operation: " + operation, null);
                Job j = create(user, p[3], operation, (String) in.get("object"), (String) in.get("externalIdFieldName"), true);
                if (queryJobs) {
                    try {
                        Soql soql = new Soql(org, user, String.valueOf(in.get("query")));
                        j.object = (String) soql.obj.get("name");
                    } catch (Fault f) {
                        throw new Org.Err(f.code.replace("sf:", ""), f.getMessage(), null);
                    }
                    run(j, batch(j, (String) in.get("query")));
                    j.state = "UploadComplete";
                }
                jobs.put(j.id, j);
                Rest.json(x, 200, info(j));
                return;
            }
            Job j = p.length > 6 ? jobs.get(p[6]) : null;
            if (j == null || !j.v2 || queryJobs != query(j)) {
                Rest.json(x, 404, Rest.error("NOT_FOUND", "The requested resource does not exist"));
                return;
            }
            Batch b = j.batches.isEmpty() ? null : j.batches.get(0);
            String state = v2State(j);
            String sub = p.length > 7 ? p[7] : "";
            if (method.equals("PATCH") && sub.isEmpty()) {
                String to = String.valueOf(((Map<String, Object>) Json.parse(body)).get("state"));
                if (to.equals("Aborted") && !state.matches("JobComplete|Failed|Aborted")) {
                    j.state = "Aborted";
                } else if (to.equals("UploadComplete") && state.equals("Open")) {
                    if (j.upload == null) throw new Org.Err("INVALIDJOBSTATE", "No data has been uploaded for this job", null);
                    run(j, batch(j, j.upload));
                    j.state = "UploadComplete";
                } else {
                    throw new Org.Err("INVALIDJOBSTATE", "Changing the state of a job in state " + state + " to " + to + " is not allowed", null);
                }
                Rest.json(x, 200, info(j));
            } else if (method.equals("DELETE") && sub.isEmpty()) {
                if (!state.matches("UploadComplete|JobComplete|Aborted|Failed")) throw new Org.Err("INVALIDJOBSTATE", "A job in state " + state + " cannot be deleted", null);
                jobs.remove(j.id);
                StandIn.send(x, 204, null, new byte[0]);
            } else if (method.equals("PUT") && sub.equals("batches") && !queryJobs) {
                if (!state.equals("Open") || j.upload != null) throw new Org.Err("INVALIDJOBSTATE", "Data can be uploaded once, to an open job", null);
                j.upload = body;
                StandIn.send(x, 201, null, new byte[0]);
            } else if (sub.isEmpty()) {
                Rest.json(x, 200, info(j));
            } else if (sub.equals("results") && queryJobs) {
                if (!state.equals("JobComplete")) throw new Org.Err("INVALIDJOBSTATE", "The job is not complete: " + state, null);
                int from = 0;
                try {
                    if (q.get("locator") != null && !q.get("locator").isEmpty()) from = Integer.parseInt(new String(Base64.getDecoder().decode(q.get("locator")), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    throw new Org.Err("INVALIDLOCATOR", "Invalid locator: " + q.get("locator"), null);
                }
                int max = q.get("maxRecords") == null ? Integer.MAX_VALUE : Integer.parseInt(q.get("maxRecords"));
                int to = (int) Math.min(b.rows.size(), (long) Math.min(from, b.rows.size()) + max);
                List<String[]> page = b.rows.subList(Math.min(from, to), to);
                x.getResponseHeaders().set("Sforce-Locator", to < b.rows.size() ? Base64.getEncoder().withoutPadding().encodeToString(Integer.toString(to).getBytes(StandardCharsets.UTF_8)) : "null");
                x.getResponseHeaders().set("Sforce-NumberOfRecords", Integer.toString(page.size()));
                StandIn.send(x, 200, "text/csv", csv(b.header, page));
            } else if (sub.matches("successfulResults|failedResults|unprocessedrecords") && !queryJobs) {
                boolean unprocessed = sub.equals("unprocessedrecords");
                if (!unprocessed && !state.matches("JobComplete|Failed")) throw new Org.Err("INVALIDJOBSTATE", "The job is not complete: " + state, null);
                Batch data = b;
                if (data == null) {
                    data = new Batch();
                    data.request = j.upload;
                    if (j.upload != null) rows(j, data);
                }
                List<String[]> out = new ArrayList<>();
                boolean success = sub.equals("successfulResults");
                for (int i = 0; i < data.rows.size(); i++) {
                    String[] r = b == null ? null : b.results.get(i);
                    if (unprocessed ? r != null : r == null || !r[1].equals(String.valueOf(success))) continue;
                    String[] row = unprocessed ? data.rows.get(i) : prepend(r[0], success ? r[2] : r[3], data.rows.get(i));
                    out.add(row);
                }
                String[] header = data.header == null ? new String[0] : data.header;
                StandIn.send(x, 200, "text/csv", csv(unprocessed ? header : prepend("sf__Id", success ? "sf__Created" : "sf__Error", header), out));
            } else {
                Rest.json(x, 404, Rest.error("NOT_FOUND", "The requested resource does not exist"));
            }
        } catch (Org.Err e) {
            Rest.json(x, 400, Rest.error(e.code, e.getMessage()));
        }
    }

    private static String[] prepend(String a, String b, String[] row) {
        String[] out = new String[row.length + 2];
        out[0] = a;
        out[1] = b;
        System.arraycopy(row, 0, out, 2, row.length);
        return out;
    }

    private String v2State(Job j) {
        Batch b = j.batches.isEmpty() ? null : j.batches.get(0);
        if (j.state.matches("Open|Aborted") || b == null) return j.state;
        return !state(b).matches("Completed|Failed") ? "InProgress" : b.state.equals("Failed") ? "Failed" : "JobComplete";
    }

    private Map<String, Object> info(Job j) {
        Map<String, Object> m = new LinkedHashMap<>();
        String state = v2State(j);
        Batch b = j.batches.isEmpty() ? null : j.batches.get(0);
        boolean done = state.equals("JobComplete");
        m.put("id", j.id);
        m.put("operation", j.operation);
        m.put("object", j.object);
        m.put("createdById", j.user);
        m.put("createdDate", j.created);
        m.put("systemModstamp", j.created);
        m.put("state", state);
        if (j.externalIdField != null) m.put("externalIdFieldName", j.externalIdField);
        // concurrencyMode, contentType, lineEnding and columnDelimiter are fixed in this stub, and
        // the create request's values for them are ignored. The Bulk API 2.0 service takes
        // lineEnding and columnDelimiter from that request, for example CRLF or TAB.
        m.put("concurrencyMode", "Parallel");
        m.put("contentType", "CSV");
        m.put("apiVersion", Double.valueOf(j.version));
        m.put("jobType", query(j) ? "V2Query" : "V2Ingest");
        if (!query(j)) m.put("contentUrl", "services/data/v" + j.version + "/jobs/ingest/" + j.id + "/batches");
        m.put("lineEnding", "LF");
        m.put("columnDelimiter", "COMMA");
        m.put("numberRecordsProcessed", done ? (long) (query(j) ? b.rows.size() : b.results.size()) : 0L);
        if (!query(j)) m.put("numberRecordsFailed", done ? b.results.stream().filter(r -> r[1].equals("false")).count() : 0L);
        // retries and totalProcessingTime are always 0 in this stub, while the service reports
        // real counts and times.
        m.put("retries", 0L);
        m.put("totalProcessingTime", 0L);
        if (state.equals("Failed")) m.put("errorMessage", b.message);
        return m;
    }

    /** CSV as the bulk APIs write it: every value quoted, null as an empty value, LF line ends. */
    static String csv(String[] header, List<String[]> rows) {
        StringBuilder sb = new StringBuilder(csv(header));
        for (String[] r : rows) sb.append(csv(r));
        return sb.toString();
    }

    private static String csv(String[] row) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
            sb.append(i == 0 ? "\"" : ",\"").append(row[i] == null ? "" : row[i].replace("\"", "\"\"")).append('"');
        }
        return sb.append('\n').toString();
    }

    static List<String[]> parseCsv(String s) {
        List<String[]> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : '\n';
            if (quoted) {
                if (c != '"') cell.append(c);
                else if (i + 1 < s.length() && s.charAt(i + 1) == '"') cell.append(s.charAt(++i));
                else quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                row.add(cell.toString());
                cell.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n') i++;
                row.add(cell.toString());
                cell.setLength(0);
                if (row.size() > 1 || !row.get(0).isEmpty()) rows.add(row.toArray(new String[0]));
                row = new ArrayList<>();
            } else {
                cell.append(c);
            }
        }
        return rows;
    }
}
