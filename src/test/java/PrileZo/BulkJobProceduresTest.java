/*
 * Tests that drive the Bulk API 1.0 procedures through EXEC: create a job, add a batch of two
 * sObjects, read the batch state and per-record results, close the job and check that a closed job
 * cannot be aborted. QueryBatch is checked against a plain SELECT. The static helpers rows, first
 * and error are also used by the ingest test. rows reads each row into a case-insensitive map, so
 * lookups such as "ID" or "Success" match the label whatever its case.
 */
package PrileZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

/** The Bulk API 1.0 procedures through the driver (issue 10). */
class BulkJobProceduresTest extends StandInBase {

    /** The rows of the statement, each a map of its columns (names without regard to case). */
    static List<Map<String, String>> rows(Statement s, String sql) throws SQLException {
        // The whole result set is read into memory and then closed, so callers can issue the next
        // query on the same statement.
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        try (ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                // With CASE_INSENSITIVE_ORDER, get("Id") and get("ID") find the same column. If
                // two labels differ only in case, the later one overwrites the earlier.
                Map<String, String> row = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                // JDBC columns start at 1. Labels are used rather than names, so an alias in the
                // SQL becomes the key.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
                rows.add(row);
            }
        }
        return rows;
    }

    /** The columns of the first row, joined by '|'. */
    static String first(Statement s, String sql, String... columns) throws SQLException {
        // If the query returns no rows, get(0) throws IndexOutOfBoundsException and the test
        // fails.
        Map<String, String> row = rows(s, sql).get(0);
        // A column that is not in the row maps to null, and String.join writes it as "null". For
        // example, columns ("A", "Missing") give "x|null".
        return String.join("|", java.util.Arrays.stream(columns).map(row::get).toList());
    }

    static String error(Statement s, String sql) {
        // assertThrows fails the test when no SQLException is raised. The message is returned so
        // callers can compare it exactly.
        return assertThrows(SQLException.class, () -> rows(s, sql)).getMessage();
    }

    @Test
    void jobsTakeBatchesGiveResultsAndCloseAndQueryBatchGivesTheRows() throws Exception {
        try (Statement s = connect(null).createStatement()) {
            String[] job = first(s, "EXEC CreateJob ObjectName = 'Account', Action = 'Insert'", "JobID", "ObjectName", "Operation", "State").split("\\|");
            assertEquals("Account|insert|Open", job[1] + "|" + job[2] + "|" + job[3]);
            // The Aggregate is an sObjects document in the BulkJobOperations.NS namespace. The
            // first sObject has a Name and the second is empty, so the batch processes 2 records
            // and the empty one fails with REQUIRED_FIELD_MISSING.
            String batch = first(s, "EXEC CreateBatch JobId = '" + job[0] + "', Aggregate = '<sObjects xmlns=\"" + BulkJobOperations.NS
                    + "\"><sObject><Name>Bulk One</Name></sObject><sObject/></sObjects>'", "ID");
            assertEquals("Completed|2", first(s, "EXEC GetBatch JobId = '" + job[0] + "', BatchId = '" + batch + "'", "State", "NumberRecordsProcessed"));
            assertEquals(batch, first(s, "EXEC GetJobBatchIds JobId = '" + job[0] + "'", "ID"));
            List<Map<String, String>> results = rows(s, "EXEC GetBatchResults JobId = '" + job[0] + "', BatchId = '" + batch + "'");
            assertEquals("true|true", results.get(0).get("Success") + "|" + results.get(0).get("Created"));
            // The Id from the results must name a real Account, which shows the batch created the
            // record and did not just report it.
            assertEquals(1, rows(s, "SELECT Id FROM Account WHERE Id = '" + results.get(0).get("ID") + "'").size());
            // Errors_Message starts with the status code before the first ':', so only that part
            // is compared.
            assertEquals("false|REQUIRED_FIELD_MISSING", results.get(1).get("Success") + "|" + results.get(1).get("Errors_Message").split(":")[0]);
            // The one empty sObject is counted at job level as NumberRecordsFailed = 1.
            assertEquals("1", first(s, "EXEC GetJob JobId = '" + job[0] + "'", "NumberRecordsFailed"));
            assertEquals("Closed", first(s, "EXEC CloseJob JobId = '" + job[0] + "'", "State"));
            assertEquals("[InvalidJobState] Job is not open: Closed", error(s, "EXEC AbortJob JobId = '" + job[0] + "'"));
            // A second job, opened only to show that AbortJob works on a job that is still open.
            String other = first(s, "EXEC CreateJob ObjectName = 'Contact', Action = 'delete', ContentType = 'CSV'", "ID");
            assertEquals("Aborted", first(s, "EXEC AbortJob JobId = '" + other + "'", "State"));
            assertEquals("The attribute JobId is required by GetJob.", error(s, "EXEC GetJob"));

            List<Map<String, String>> accounts = rows(s, "SELECT Id FROM Account");
            // Both id lists are sorted, because chunked QueryBatch rows need not come back in
            // SELECT order and only the set of ids matters.
            List<Map<String, String>> queried = rows(s, "EXEC QueryBatch Query = 'SELECT Id, Name FROM Account', ChunkSize = '2'");
            assertEquals(accounts.stream().map(r -> r.get("Id")).sorted().toList(), queried.stream().map(r -> r.get("Id")).sorted().toList());
        }
    }

    @Test
    void queryBatchRowsCarryTheColumnsOfTheQuery() throws Exception {
        // The doubled single quotes escape 'Berlin' inside the quoted Query value.
        String sql = "EXEC QueryBatch Query = 'SELECT Id, Name, BillingCity FROM Account WHERE BillingCity = ''Berlin''', ChunkSize = '2'";
        try (Statement s = connect(null).createStatement()) {
            assertEquals(List.of("Acme|Berlin", "Stark Retail|Berlin"), rows(s, sql).stream().map(r -> r.get("Name") + "|" + r.get("BillingCity")).sorted().toList());
            try (ResultSet rs = s.executeQuery(sql)) {
                // The result has exactly the three columns named in the query: Id, Name and
                // BillingCity.
                assertEquals(3, rs.getMetaData().getColumnCount());
            }
        }
    }
}
