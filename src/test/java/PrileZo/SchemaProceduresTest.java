/*
 * Writes schema scripts through the driver's CreateSchema and CreateReportSchema procedures. It
 * reads them back with MetadataProvider.columns, the parser the driver uses, so each script is
 * judged by the columns the driver would see rather than by its text alone. CreateSchema is
 * checked for file output, for agreement with sys_tablecolumns, and for Base64 output when
 * WriteToFile is false. CreateReportSchema writes into the connection's Location.
 */
package PrileZo;

import static PrileZo.BulkJobProceduresTest.error;
import static PrileZo.BulkJobProceduresTest.first;
import static PrileZo.BulkJobProceduresTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** CreateSchema and CreateReportSchema through the driver (issue 10): scripts in the registry's format. */
class SchemaProceduresTest extends StandInBase {
    @TempDir Path dir;

    /** The columns the script declares, as the driver reads a script's attr declarations: name|type|key. */
    static List<String> columns(byte[] script) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(script)).getDocumentElement();
        // Each column becomes name|SQL type|key, so it can be compared as a single string.
        return MetadataProvider.columns(root, "attr").stream().map(c -> c.getName() + "|" + c.getSqlType() + "|" + c.isKey()).toList();
    }

    @Test
    void schemasOfTablesAndReportsAreWrittenAsScripts() throws Exception {
        Path file = dir.resolve("a/Account.rsd");
        // Location points at the temp dir, and that is where CreateReportSchema writes when it is
        // given no file name.
        try (Statement s = connect("Location=" + dir).createStatement()) {
            // The table name is given in lower case, and the folder a does not exist beforehand,
            // yet the script lands at the given path.
            assertEquals("Success|" + file, first(s, "EXEC CreateSchema TableName = 'account', FileName = '" + file + "'", "Result", "SchemaFile"));
            List<String> columns = columns(Files.readAllBytes(file));
            // The script's column names come in the same order as sys_tablecolumns lists them for
            // Account.
            assertEquals(rows(s, "SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'Account'").stream().map(r -> r.get("ColumnName")).toList(),
                    columns.stream().map(c -> c.split("\\|")[0]).toList());
            // 12 is java.sql.Types.VARCHAR; Id comes first and is the only column flagged as key
            // here.
            assertEquals("Id|12|true", columns.get(0));
            String text = Files.readString(file);
            assertTrue(text.contains("<rsb:set attr=\"Table\" value=\"Account\"/>") && text.contains("<rsb:push op=\"salesforceadoSelect\" input=\"_input\"/>"), text);
            // With WriteToFile false, the same script comes back Base64-encoded in FileData and
            // matches the file's text exactly.
            assertEquals(text, new String(Base64.getDecoder().decode(first(s, "EXEC CreateSchema TableName = 'Account', WriteToFile = 'false'", "FileData"))));

            assertEquals("true|" + dir.resolve("NotRetail.rsd"), first(s, "EXEC CreateReportSchema ReportName = 'NotRetail', ReportId = '00O000000000001AAA'", "Success", "SchemaFile"));
            // The report's columns are named by labels containing spaces, and each is VARCHAR and
            // not a key.
            assertEquals(List.of("Account Name|12|false", "Industry|12|false", "Annual Revenue|12|false", "Full Name|12|false"),
                    columns(Files.readAllBytes(dir.resolve("NotRetail.rsd"))));
            // Without TableName, the call fails with this message instead of returning a row.
            assertEquals("The attribute TableName is required by CreateSchema.", error(s, "EXEC CreateSchema WriteToFile = 'false'"));
        }
    }
}
