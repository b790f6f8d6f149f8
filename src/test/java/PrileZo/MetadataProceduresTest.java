/*
 * Deploys a metadata package folder through the driver's EXEC procedures, reads the deploy's
 * component details, and retrieves the package both to a folder and to a zip. It then redeploys
 * the folder with a broken component added. Each step feeds the next: the JobId from the deploy
 * keys MetadataDeployDetails, and the package.xml written for the deploy serves as the retrieve's
 * manifest.
 */
package PrileZo;

import static PrileZo.BulkJobProceduresTest.first;
import static PrileZo.BulkJobProceduresTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The metadata procedures through the driver (issue 10): deploy a package folder, its details, retrieve. */
class MetadataProceduresTest extends StandInBase {
    @TempDir Path dir;

    static final String MD = "xmlns=\"http://soap.sforce.com/2006/04/metadata\"";

    @Test
    void packagesAreDeployedWithTheirDetailsAndRetrievedAsZipOrFolder() throws Exception {
        // package.xml sits beside the objects folder inside pkg, which is the folder layout the
        // deploy reads.
        Path pkg = Files.createDirectories(dir.resolve("pkg/objects"));
        Files.writeString(pkg.resolveSibling("package.xml"), "<Package " + MD + "><types><members>Widget__c</members><name>CustomObject</name></types>"
                + "<version>56.0</version></Package>");
        Files.writeString(pkg.resolve("Widget__c.object"), "<CustomObject " + MD + "><label>Widget</label><pluralLabel>Widgets</pluralLabel>"
                + "<fields><fullName>Size__c</fullName><label>Size</label><type>Number</type></fields></CustomObject>");
        String deploy = "EXEC MetadataDeploy FullPath = '" + dir.resolve("pkg") + "'";
        try (Statement s = connect(null).createStatement()) {
            // first joins the named columns of the first row with |. Splitting gives Success,
            // Status, the component count and the job id, in that order.
            String[] done = first(s, deploy + ", RollbackOnError = 'true'", "Success", "Status", "numberComponentsDeployed", "JobId").split("\\|");
            assertEquals("true|Succeeded|1", done[0] + "|" + done[1] + "|" + done[2]);
            assertEquals("Widget__c|true|objects/Widget__c.object", first(s, "EXEC MetadataDeployDetails JobId = '" + done[3] + "'",
                    "ComponentSuccesses_fullName", "ComponentSuccesses_created", "ComponentSuccesses_fileName"));
            // The deployed object can be queried at once and starts out with no rows.
            assertEquals(0, rows(s, "SELECT Size__c FROM Widget__c").size());

            String retrieve = "EXEC MetadataRetrieve ManifestLocation = '" + dir.resolve("pkg/package.xml") + "', DownloadLocation = '";
            // A DownloadLocation without .zip extracts the package into a folder, under
            // unpackaged, and FullPath echoes that folder back.
            assertEquals("true|" + dir.resolve("out"), first(s, retrieve + dir.resolve("out") + "'", "Success", "FullPath"));
            assertTrue(Files.readString(dir.resolve("out/unpackaged/objects/Widget__c.object")).contains("<fullName>Size__c</fullName>"));
            // A .zip location writes the archive instead. The rows are read only so that the
            // procedure runs.
            rows(s, retrieve + dir.resolve("w.zip") + "'");
            try (ZipFile zip = new ZipFile(dir.resolve("w.zip").toFile())) {
                assertTrue(zip.getEntry("unpackaged/package.xml") != null && zip.getEntry("unpackaged/objects/Widget__c.object") != null);
            }

            // Adds an empty object file to the same folder, so the next deploy counts one
            // component error and fails as a whole.
            Files.writeString(pkg.resolve("Broken__c.object"), "<CustomObject " + MD + "/>");
            assertEquals("false|Failed|1", first(s, deploy, "Success", "Status", "NumberComponentErrors"));
        }
    }
}
