package PrileZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

/** SELECT through the Bulk API 1.0 and 2.0 against the stand-in (issue 6). */
class BulkQueryTest extends StandInBase {
    /**
     * Owner.Name pulls a relationship column, and Description is the field the tests fill with
     * quotes, commas and newlines to exercise CSV parsing of bulk results.
     */
    static final String SQL = "SELECT Name, Owner.Name, AnnualRevenue, Description FROM Account";
    static final String V2 = "UseBulkAPI=true;BulkAPIVersion=v2;";

    /** The rows of the query, sorted when asked; the HTTP calls the driver logged go to calls. */
    static List<String> rows(String extra, String sql, boolean sort, List<String> calls) throws Exception {
        // Each call logs to its own file, so the calls counted belong to this query only.
        Path log = Files.createTempFile("bulk", ".log");
        try {
            // The rows are copied into an ArrayList so they can be sorted in place. The extra
            // settings come after the logging ones.
            List<String> rows = new ArrayList<String>(SelectTest.rows("Logfile=" + log + ";Verbosity=2;BulkPollingInterval=20;" + extra, sql));
            if (sort) Collections.sort(rows);
            return rows;
        } finally {
            // Because this runs in finally, the calls are collected even when the query throws;
            // the timeout test relies on this to see the abort and delete.
            for (String line : Files.readAllLines(log)) {
                if (line.matches(".*\\] (GET|POST|PATCH|DELETE) .*/(async|jobs)/.*")) calls.add(line.replaceAll(".*\\] |http://[^/]*", ""));
            }
            Files.delete(log);
        }
    }

    /** The rows the SOAP API gives for the query. */
    static List<String> soap(String sql, boolean sort) throws Exception {
        // An empty extra sets no UseBulkAPI, so the query goes through SOAP. Its logged calls are
        // thrown away.
        return rows("", sql, sort, new ArrayList<String>());
    }

    /**
     * matches needs the whole call to fit the regex, not just part of it.
     */
    static long count(List<String> calls, String regex) {
        return calls.stream().filter(c -> c.matches(regex)).count();
    }

    @Test
    void bulkApi1ChunksByPrimaryKeyReadsEveryResultFileAndClosesTheJob() throws Exception {
        // put returns the previous value, which the finally block writes back.
        Object old = standIn.org.record("001000000000001AAA").put("Description", "Said \"hi\", then\nleft");
        try {
            List<String> calls = new ArrayList<String>();
            assertEquals(soap(SQL, true), rows("UseBulkAPI=true;ChunkSize=2", SQL, true, calls));
            // five accounts in chunks of two: three batches, each with its result file
            assertEquals(3, count(calls, "GET .*/batch/\\w+/result/752\\w+"));
            // The last logged call must be a POST to the job URL itself, the request that closes
            // the job after all results are read.
            assertTrue(calls.get(calls.size() - 1).matches("POST /services/async/56.0/job/750\\w+"), calls.toString());
        } finally {
            standIn.org.record("001000000000001AAA").put("Description", old);
        }
    }

    @Test
    void bulkApi1WithoutChunkingFollowsItsOneBatch() throws Exception {
        List<String> calls = new ArrayList<String>();
        // ORDER BY: no PK chunking, a serial job whose one batch keeps the order, read in pages of two rows
        assertEquals(soap(SQL + " ORDER BY Name DESC", false), rows("UseBulkAPI=true;BulkPageSize=2", SQL + " ORDER BY Name DESC", false, calls));
        // This query makes no request to any batch URL.
        assertEquals(0, count(calls, "GET .*/batch/"));
        // ArchiveMode: a queryAll job, which reads deleted records too
        standIn.org.delete("003000000000005AAA", null);
        try {
            assertEquals(List.of("Valentine"), rows("UseBulkAPI=true;ArchiveMode=true", "SELECT LastName FROM Contact WHERE IsDeleted = true", false, calls));
        } finally {
            standIn.org.undelete("003000000000005AAA");
        }
    }

    @Test
    void bulkApi1LimitHoldsOverTheWholeResult() throws Exception {
        // PK chunking would take two rows of each of the three chunks
        assertEquals(List.of("Acme", "Globex"), SelectTest.rows("UseBulkAPI=true;ChunkSize=2", "SELECT Name FROM Account LIMIT 2"));
    }

    @Test
    void bulkApi2PagesByLocatorAndDeletesTheJob() throws Exception {
        // A value with quotes, a newline and a trailing comma must survive the CSV pages of Bulk
        // API 2.0 unchanged.
        Object old = standIn.org.record("001000000000003AAA").put("Description", "\"B\",\nC,");
        try {
            List<String> calls = new ArrayList<String>();
            assertEquals(soap(SQL + " ORDER BY Name", false), rows(V2 + "BulkPageSize=2", SQL + " ORDER BY Name", false, calls));
            // Five accounts in pages of two make three pages. The first is fetched without a
            // locator and the next two with one, so two calls match.
            assertEquals(2, count(calls, "GET .*/results\\?maxRecords=2&locator=\\w+"));
            assertTrue(calls.get(calls.size() - 1).matches("DELETE /services/data/v56.0/jobs/query/750\\w+"), calls.toString());
        } finally {
            standIn.org.record("001000000000003AAA").put("Description", old);
        }
    }

    @Test
    void bulkApi2AbortsAJobPastTheTimeout() throws Exception {
        List<String> calls = new ArrayList<String>();
        // The delay keeps the job from finishing, and BulkQueryTimeout=0 lets the timeout expire
        // at the first check.
        standIn.jobDelay = 10000;
        try {
            SQLException e = assertThrows(SQLException.class, () -> rows(V2 + "BulkQueryTimeout=0", SQL, false, calls));
            assertEquals("Bulk query timeout expired.", e.getMessage());
        } finally {
            standIn.jobDelay = 0;
        }
        // The last two calls must be a PATCH and then a DELETE, both after the timeout error.
        assertEquals(List.of("PATCH", "DELETE"), calls.subList(calls.size() - 2, calls.size()).stream().map(c -> c.split(" ")[0]).toList());
    }

    @Test
    void failedJobsEndTheStatement() throws Exception {
        // the stand-in fails a job of an aggregate query, as Salesforce does
        String sql = "SELECT Name FROM Account WHERE SOQL = 'GROUP BY Name'";
        SQLException e = assertThrows(SQLException.class, () -> rows(V2, sql, false, new ArrayList<String>()));
        assertEquals("Query failed with state: [failed]", e.getMessage());
        // Over Bulk API 1.0 the same failure comes back as a batch error that quotes the server's
        // reason.
        e = assertThrows(SQLException.class, () -> rows("UseBulkAPI=true", sql, false, new ArrayList<String>()));
        assertTrue(e.getMessage().matches("Batch 751\\w+ failed: .*Aggregate queries are not supported by the Bulk API"), e.getMessage());
        // 300000 is above the 250000 limit in the message, so job creation is refused and no query
        // runs.
        e = assertThrows(SQLException.class, () -> rows("UseBulkAPI=true;ChunkSize=300000", SQL, false, new ArrayList<String>()));
        assertEquals("Failed to create job: Chunk size must be between 1 and 250000", e.getMessage());
    }
}
