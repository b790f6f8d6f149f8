/*
 * Calls static helpers and small builders directly, without a connection, and compares each result
 * with literal text. The only file touched is the .rht file written into a JUnit temp directory.
 */
package PrileZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JSON helpers, the HTTP test settings and the dialect pieces, each by its public call. */
class SmallPiecesTest {

    @Test
    void jsonPathsBecomePointers() {
        // The pointer is rooted at /json: $ and dots become /, and a bare name is put under the
        // root. A bracketed name keeps its slash, escaped as \/ only when the second argument is
        // true, and * becomes %.
        assertEquals("/json/records[0]/Name", JsonSupport.toJsonPointer("$.records[0].Name", true));
        assertEquals("/json/jsonData", JsonSupport.toJsonPointer("jsonData", true));
        assertEquals("/json/a\\/b/c", JsonSupport.toJsonPointer("$['a/b'].c", true));
        assertEquals("/json/a/b/c", JsonSupport.toJsonPointer("$['a/b'].c", false));
        assertEquals("/json/a/%/b", JsonSupport.toJsonPointer("a.*.b", false));
    }

    @Test
    void jsonStringsAreEscaped() {
        // Quotes, slash, backslash, newline and tab each get a backslash escape.
        assertEquals("say \\\"hi\\\"\\/\\\\\\n\\t", JsonEscaper.escape("say \"hi\"/\\\n\t"));
    }

    @Test
    void settingsRoundTripThroughTheirStringAndReadTheRhtFile(@TempDir Path dir) throws Exception {
        Path rht = dir.resolve("login.rht");
        // The line separator is taken from the file, which has LF line ends; a missing file falls
        // back to \r\n.
        Files.writeString(rht, "POST /services/Soap/u/56.0 HTTP/1.1\nHost: x\n\n");
        HttpTestSettings settings = HttpTestSettings.parse(rht.toString(), "StatusCode,CaseInsensitive,SkipHeaders=Date");
        assertEquals("\n", settings.lineSeparator);
        // The text toString writes parses back to the same flags. Flags that are not named, such
        // as checkRequestLines, come back false, while an empty option string keeps the line
        // checks on and the status check off.
        HttpTestSettings again = HttpTestSettings.parse(rht.toString(), settings.toString());
        assertTrue(again.checkStatusCode && again.caseInsensitive && !again.checkRequestLines);
        assertEquals("Date", again.skipHeaders);

        HttpTestSettings none = HttpTestSettings.parse(dir.resolve("missing.rht").toString(), "");
        assertTrue(none.checkRequestLines && none.checkResponseLines && !none.checkStatusCode);
        assertEquals("\r\n", none.lineSeparator);
    }

    @Test
    void procedureTextNamesItsParameters() {
        ProcedureSqlBuilder builder = new ProcedureSqlBuilder();
        builder.setProcName("GetDeleted");
        // Each parameter's mode gives IN, INOUT or OUT. A length other than 0 is written in
        // parentheses after the type name.
        builder.setParams(new ProcedureParameter[] {
                new ProcedureParameter("Table", DatabaseMetaData.procedureColumnIn, Types.VARCHAR, 255),
                new ProcedureParameter("Start", DatabaseMetaData.procedureColumnInOut, Types.TIMESTAMP, 0),
                new ProcedureParameter("Count", DatabaseMetaData.procedureColumnOut, Types.INTEGER, 0)});
        // The definer and READS SQL DATA are fixed, and the body is empty.
        assertEquals("CREATE DEFINER=`admin`@`localhost` PROCEDURE `GetDeleted`(IN Table VARCHAR(255), "
                + "INOUT Start TIMESTAMP, OUT Count INTEGER)\n\tREADS SQL DATA\nBEGIN\nEND", builder.buildCreateSql());
    }

    @Test
    void alloyDbDescriptorNamesItsDriver() {
        // Only the end of the driver class name is checked.
        assertTrue(new AlloyDbDriverInfo().createDriver().getDriverClass().endsWith(".jdbc.alloydb.AlloyDBDriver"));
    }

    @Test
    void mySqlQuotesNamesAndUpsertsFromAStagingTable() throws Exception {
        // Backticks inside a name are doubled within the backtick quotes. Every listed column is
        // updated from the staging table's alias B.
        assertEquals("INSERT INTO Account SELECT * FROM Staged AS B ON DUPLICATE KEY UPDATE `Id`=B.`Id`,`Na``me`=B.`Na``me`",
                new MySqlDialect().buildUpsertSql("Account", "Staged", List.of("Id", "Na`me"), new int[] { 0 }));
    }

    @Test
    void sqliteWritesQuotedNamesInBrackets() throws Exception {
        // Double-quoted names become bracketed, with their doubled quotes undone. Text inside
        // single-quoted literals is left as it is.
        assertEquals("SELECT [Order], [say \"hi\"] FROM [Account] WHERE Name = 'a \"b\" ''c'''",
                new SqliteIdentifier("A").toSqlString(new SqlFragment(
                        "SELECT \"Order\", \"say \"\"hi\"\"\" FROM \"Account\" WHERE Name = 'a \"b\" ''c'''")));
    }
}
