/*
 * Runs the file procedures through EXEC statements: attachments uploaded from local files and
 * downloaded by id or by parent record into a folder, documents uploaded from Base64 data and
 * found by id or name, content documents, and the errors for missing input and a read-only
 * connection. A second test stores non-ASCII text with a charset in its content type and checks
 * that the bytes come back unchanged.
 */
package PrileZo;

import static PrileZo.BulkJobProceduresTest.error;
import static PrileZo.BulkJobProceduresTest.first;
import static PrileZo.BulkJobProceduresTest.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file procedures through the driver (issue 10): attachments, documents, content documents. */
class FileProceduresTest extends StandInBase {
    /**
     * JUnit creates and removes this folder for each test.
     */
    @TempDir Path dir;

    @Test
    void filesAreUploadedAsRecordsAndDownloadedToFoldersOrAsData() throws Exception {
        Path notes = Files.writeString(dir.resolve("notes.txt"), "Some notes");
        Path hi = Files.writeString(dir.resolve("hi.txt"), "hi");
        Path out = Files.createDirectories(dir.resolve("out"));
        try (Statement s = connect(null).createStatement()) {
            // Two FullPath parameters upload two files to one record, one result row each.
            List<Map<String, String>> ids = rows(s, "EXEC UploadAttachment ObjectId = '001000000000004AAA', FullPath = '" + notes + "', FullPath = '" + hi + "'");
            assertEquals(2, ids.size());
            // Encoding NONE gives the file data as text; without it the data comes back as Base64,
            // as the document download below shows.
            assertEquals("notes.txt|Some notes", first(s, "EXEC DownloadAttachment Id = '" + ids.get(0).get("Id") + "', Encoding = 'NONE'", "FileName", "FileData"));
            // By ObjectId the record's attachments are saved to the folder under their file names,
            // one row per file.
            List<Map<String, String>> saved = rows(s, "EXEC DownloadAttachment ObjectId = '001000000000004AAA', LocalPath = '" + out + "'");
            assertEquals(List.of("true", "true"), saved.stream().map(r -> r.get("Success")).toList());
            assertEquals("hi", Files.readString(out.resolve("hi.txt")));
            assertEquals(out.resolve("notes.txt").toString(), saved.get(0).get("FullPath"));

            String document = first(s, "EXEC UploadDocument Base64Data = 'AAEC/w==', Name = 'bytes.bin', FolderId = '005000000000001AAA'", "Id");
            assertEquals("AAEC/w==", first(s, "EXEC DownloadDocument Id = '" + document + "'", "FileData"));
            assertEquals("Price list.txt|Prices: 100\n", first(s, "EXEC DownloadDocument Name = 'Price list', Encoding = 'NONE'", "FileName", "FileData"));
            assertEquals("hello.txt|Hello, world!", first(s, "EXEC DownloadContentDocument Id = '069000000000001AAA', Encoding = 'NONE'", "FileName", "FileData"));
            // A LocalPath in a folder that does not exist fails, and the failure message is that
            // path.
            assertEquals("false|" + dir.resolve("none/x.txt"),
                    first(s, "EXEC DownloadContentDocument Title = 'hello', LocalPath = '" + dir.resolve("none/x.txt") + "'", "Success", "FailureMessage"));
            assertEquals("You must specify the FullPath, the FolderPath, or the Base64Data and the FileName.", error(s, "EXEC UploadAttachment ObjectId = 'x'"));
        }
        try (Statement s = connect("Readonly=true").createStatement()) {
            assertEquals("The connection is read-only: UploadDocument cannot insert records.", error(s, "EXEC UploadDocument Base64Data = 'aGk=', Name = 'n'"));
        }
    }

    @Test
    void downloadsGiveTheStoredBytesWhateverCharsetTheContentTypeNames() throws Exception {
        byte[] text = "Grüße €".getBytes(StandardCharsets.UTF_8);
        String body = Base64.getEncoder().encodeToString(text);
        try (Statement s = connect(null).createStatement()) {
            // The content type names utf-8; the Base64 download and the saved file must both give
            // the original bytes, not text decoded through that charset.
            s.executeUpdate("INSERT INTO Attachment (ParentId, Name, ContentType, Body) VALUES ('001000000000002AAA', 'greeting.txt', "
                    + "'text/plain; charset=utf-8', '" + body + "')");
            String id = first(s, "SELECT Id FROM Attachment WHERE Name = 'greeting.txt'", "Id");
            assertEquals(body, first(s, "EXEC DownloadAttachment Id = '" + id + "'", "FileData"));
            assertEquals("true", first(s, "EXEC DownloadAttachment Id = '" + id + "', LocalPath = '" + dir + "'", "Success"));
            assertArrayEquals(text, Files.readAllBytes(dir.resolve("greeting.txt")));
        }
    }
}
