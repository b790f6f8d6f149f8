package PrileZo;

import static PrileZo.BulkJobProceduresTest.error;
import static PrileZo.BulkJobProceduresTest.first;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Bulk API 2.0 ingest procedures and the view JobRecordResultsV2 through the driver (issue 10). */
class BulkIngestProceduresTest extends StandInBase {
    /**
     * JUnit gives each test a fresh temporary directory and removes it afterwards, so the CSV
     * written below needs no cleanup.
     */
    @TempDir Path dir;

    @Test
    void ingestJobsTakeTheirDataAndGiveTheRecordResults() throws Exception {
        // The second data row has an empty LastName. The view checks below expect the first row
        // under RecordState 'Successful' and this one under 'Failed'.
        Path csv = Files.writeString(dir.resolve("contacts.csv"), "LastName,Email\nOne,one@x.example\n,nobody@x.example\n");
        try (Statement s = connect(null).createStatement()) {
            // The four columns come back as one '|'-joined string, and split takes a regex, so the
            // bar is escaped. Index 0 is the job id, 1 the state, 2 the job type and 3 the content
            // URL that the upload needs.
            String[] job = first(s, "EXEC CreateJobV2 ObjectName = 'Contact', Action = 'Insert'", "ID", "State", "JobType", "ContentUrl").split("\\|");
            assertEquals("Open|V2Ingest", job[1] + "|" + job[2]);
            assertEquals("true", first(s, "EXEC UploadJobDataV2 ContentUrl = '" + job[3] + "', CSVFilePath = '" + csv + "'", "Uploaded"));
            assertEquals("true", first(s, "EXEC CloseJobV2 JobId = '" + job[0] + "', State = 'UploadComplete'", "Closed"));
            // The filter is left open after RecordState so that the two queries below can append
            // 'Successful' or 'Failed'. The view also needs JobId and ColumnDelimiter.
            String view = "SELECT * FROM JobRecordResultsV2 WHERE JobId = '" + job[0] + "' AND ColumnDelimiter = 'COMMA' AND RecordState = ";
            assertEquals("true|One,one@x.example", first(s, view + "'Successful'", "Created", "RowFromOriginalCSV"));
            assertEquals(",nobody@x.example", first(s, view + "'Failed'", "RowFromOriginalCSV"));
            assertEquals("true", first(s, "EXEC DeleteJobV2 JobId = '" + job[0] + "'", "Deleted"));
            // Once the job is deleted, any call on its id gets the server's NOT_FOUND message,
            // which shows the delete reached the server.
            assertEquals("[NOT_FOUND] The requested resource does not exist", error(s, "EXEC CloseJobV2 JobId = '" + job[0] + "', State = 'Aborted'"));

            // With MultiPartRequest and CSVFilePath, one call both creates the job and sends its
            // data, so the job is already JobComplete without separate upload or close calls.
            String multi = "EXEC CreateJobV2 ObjectName = 'Contact', Action = 'insert', MultiPartRequest = 'true', CSVFilePath = '" + csv + "'";
            assertEquals("JobComplete", first(s, multi, "State"));
            // RecordState is missing here, so the view refuses the query before it is sent.
            assertEquals("The attribute RecordState is required by JobRecordResultsV2.", error(s, "SELECT * FROM JobRecordResultsV2 WHERE JobId = 'x' AND ColumnDelimiter = 'COMMA'"));
        }
    }

    @Test
    void multiPartJobWithoutItsFileIsRefusedBeforeAnyRequest() throws Exception {
        try (Statement s = connect(null).createStatement()) {
            // the server would refuse the unknown object: this refusal shows that no job was asked for
            assertEquals("The CSVFilePath is required with MultiPartRequest.",
                    error(s, "EXEC CreateJobV2 ObjectName = 'Nothing', Action = 'insert', MultiPartRequest = 'true'"));
        }
    }
}
