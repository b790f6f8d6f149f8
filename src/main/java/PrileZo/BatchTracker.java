package PrileZo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.w3c.dom.Element;

/**
 * Follows the batches of a Bulk API 1.0 query job at its URL (the job's batch list, or one batch):
 * their states, the completed batches still to read, how many result files each has and how many
 * of those were read. A failed batch fails the query with its state message.
 */
public class BatchTracker {
    private final QueryContext context;
    private final BulkRequestFactory factory;
    private final String url;
    private final Map<String, String> states = new LinkedHashMap<String, String>();
    private final Set<String> handedOut = new HashSet<String>();
    private final Map<String, Integer> resultCounts = new HashMap<String, Integer>();
    private final Map<String, Integer> processed = new HashMap<String, Integer>();
    private boolean refreshed;

    public BatchTracker(QueryContext context, BulkRequestFactory factory, String url) {
        this.context = context;
        this.factory = factory;
        this.url = url;
    }

    /** Reads the states of the batches. */
    public void refresh(LogWriter logger) throws FunctionException {
        Element root = read(url);
        List<Element> batches = XPathReader.localName(root).equals("batchInfo") ? List.of(root) : XPathReader.children(root, "batchInfo");
        for (Element batch : batches) states.put(check(batch), XPathReader.text(batch, "state"));
        refreshed = true;
    }

    /** A completed batch not given out before; null when there is none. */
    public String nextCompletedBatch() {
        for (Map.Entry<String, String> e : states.entrySet()) {
            if (e.getValue().equals("Completed") && handedOut.add(e.getKey())) return e.getKey();
        }
        return null;
    }

    public void setResultCount(String batchId, int count) {
        resultCounts.put(batchId, count);
    }

    /** One result file of the batch is read. */
    public void markProcessed(String batchId) {
        processed.merge(batchId, 1, Integer::sum);
    }

    /** True once no batch is queued or in progress and every result file of the completed ones is read. */
    public boolean isFinished() {
        for (Map.Entry<String, String> e : states.entrySet()) {
            if (e.getValue().matches("Queued|InProgress")) return false;
            Integer count = resultCounts.get(e.getKey());
            if (e.getValue().equals("Completed") && (count == null || processed.getOrDefault(e.getKey(), 0) < count)) return false;
        }
        return refreshed;
    }

    /** Waits until the batch (of the job's batch list) is no longer queued or in progress. */
    public void waitForBatch(String batchId, int timeout, int pollInterval, LogWriter logger) throws FunctionException {
        long end = System.currentTimeMillis() + timeout;
        for (;;) {
            Element batch = read(url + batchId);
            check(batch);
            if (!XPathReader.text(batch, "state").matches("Queued|InProgress")) return;
            if (System.currentTimeMillis() > end) throw new FunctionException("QueryBulk", "Timed out waiting for batch " + batchId + ".");
            Strings.waitOn(this, pollInterval);
        }
    }

    /** Keeps the tracker in the statement's state store under the job, and logs the batches' states to the session. */
    public void saveState(Session session, String objectName, String jobId) {
        ((StateStore) context.getObject("statestore")).put(jobId, this);
        session.log(2, "[Salesforce|Batch] ", "Job " + jobId + " of " + objectName + ", batches: " + states);
    }

    /** The id of the batch; a failed batch is thrown. */
    private static String check(Element batch) throws FunctionException {
        String id = XPathReader.text(batch, "id");
        if ("Failed".equals(XPathReader.text(batch, "state"))) throw new FunctionException("QueryBulk", "Batch " + id + " failed: " + XPathReader.text(batch, "stateMessage"));
        return id;
    }

    private Element read(String resource) throws FunctionException {
        HttpRequest request = factory.createRequest(resource, null, context.getEnvironment(), null);
        XPathReader reader = new XPathReader();
        try {
            reader.load(new ResponseReader().readBody(request));
        } finally {
            request.close();
        }
        return reader.getElement();
    }
}
