package PrileZo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Element;

/**
 * The metadata API procedures: MetadataDeploy (op salesforceadoDeploy) deploys a package zip, or a
 * package folder that ArchiveWriter zips, and waits for the result; MetadataDeployDetails
 * (salesforceadoDeployDetails) gives the components of a deploy; MetadataRetrieve
 * (salesforceadoRetrieve) retrieves the package of a manifest (or packages, or files) as a zip
 * that is written to DownloadLocation (a .zip file) or extracted there by ArchiveWriter.
 */
class MetadataOperations {
    private static final String[] DEPLOY_OPTIONS = { "AllowMissingFiles", "AutoUpdatePackage", "IgnoreWarnings", "RollbackOnError", "RunAllTests",
            "RunTests", "SinglePackage", "TestLevel" };

    /** Calls the metadata API operation with the body in the session; its result element. */
    private static Element call(StatementContext context, String operation, String body) throws QueryException {
        try {
            XPathReader reply = SoapRequestFunction.post(context.getConnection(),
                    "<" + operation + " xmlns=\"" + SoapRequestFunction.METADATA_NS + "\">" + body + "</" + operation + ">");
            reply.select("/Envelope/Body/" + operation + "Response/result");
            return reply.getElement();
        } catch (FunctionException e) {
            throw ProcedureCalls.fault(e);
        }
    }

    /** Checks the status of the deploy or retrieve until it is done, every BulkPollingInterval ms. */
    private static Element status(StatementContext context, String operation, String id, String options) throws QueryException {
        for (;;) {
            Element result = call(context, operation, ProcedureCalls.element("asyncProcessId", id) + options);
            if ("true".equals(XPathReader.text(result, "done"))) return result;
            BulkJobOperations.sleep(context.getConnection().getIntProperty("BulkPollingInterval", 500));
        }
    }

    /** Deploys FullPath (a zip, or a folder whose content is zipped) with the options given; one row of the result. */
    static void deploy(StatementContext context) throws QueryException {
        File source = new File(context.getString("FullPath"));
        if (!source.exists()) throw new ValidationException("Could not locate the package specified in the FullPath.");
        byte[] zip = source.isDirectory() ? zip(source) : LocalFiles.readBytes(context, source.getPath(), 2);
        StringBuilder options = new StringBuilder();
        for (String name : DEPLOY_OPTIONS) {
            String value = context.getString(name);
            if (Strings.isNullOrEmpty(value)) continue;
            for (String v : name.equals("RunTests") ? Strings.split(value, true, ',') : new String[] { value }) {
                options.append(ProcedureCalls.element(ProcedureCalls.lowerFirst(name), v));
            }
        }
        String id = XPathReader.text(call(context, "deploy", "<ZipFile>" + Base64.getEncoder().encodeToString(zip) + "</ZipFile><DeployOptions>" + options
                + "</DeployOptions>"), "id");
        ProcedureCalls.put(context.getRow(), status(context, "checkDeployStatus", id, "<includeDetails>false</includeDetails>"), "");
        context.setOutput("JobId", id);
        context.setOutput("IgnoreWarnings", context.getString("IgnoreWarnings"));
        context.commitRow();
    }

    /** The deploy's components, a row each (ComponentSuccesses_x or ComponentFailures_x), with its test counts. */
    static void deployDetails(StatementContext context) throws QueryException {
        Element result = status(context, "checkDeployStatus", context.getString("JobId"), "<includeDetails>true</includeDetails>");
        List<Element> details = XPathReader.children(result, "details");
        ServiceRequest tests = new ServiceRequest();
        List<Element> runs = details.isEmpty() ? details : XPathReader.children(details.get(0), "runTestResult");
        if (!runs.isEmpty()) ProcedureCalls.put(tests, runs.get(0), "");
        int rows = 0;
        for (Element component : details.isEmpty() ? details : XPathReader.children(details.get(0), null)) {
            String kind = XPathReader.localName(component);
            if (!kind.startsWith("component")) continue;
            ProcedureCalls.put(context.getRow(), component, kind + "_");
            for (String name : new String[] { "numTestsRun", "numFailures", "totalTime" }) context.setOutput(name, tests.getValue(name));
            context.commitRow();
            rows++;
        }
        if (rows == 0) {
            for (String name : new String[] { "numTestsRun", "numFailures", "totalTime" }) context.setOutput(name, tests.getValue(name));
            context.commitRow();
        }
    }

    /**
     * Retrieves the types of the package.xml at ManifestLocation, the PackageNames and the
     * SpecificFiles (comma lists); the zip goes to DownloadLocation: a .zip file, else a folder it
     * is extracted into (a new temporary one when none is named).
     */
    static void retrieve(StatementContext context) throws QueryException {
        StringBuilder request = new StringBuilder(ProcedureCalls.element("apiVersion", context.getConnection().getProperty("APIVersion")));
        for (String name : new String[] { "PackageNames", "SinglePackage", "SpecificFiles" }) {
            String value = context.getString(name);
            if (Strings.isNullOrEmpty(value)) continue;
            for (String v : name.equals("SinglePackage") ? new String[] { value } : Strings.split(value, true, ',')) {
                request.append(ProcedureCalls.element(ProcedureCalls.lowerFirst(name), v));
            }
        }
        String manifest = context.getString("ManifestLocation");
        if (!Strings.isNullOrEmpty(manifest)) {
            Matcher types = Pattern.compile("(?s)<types>.*</types>").matcher(new String(LocalFiles.readBytes(context, manifest, 2), java.nio.charset.StandardCharsets.UTF_8));
            request.append("<unpackaged>").append(types.find() ? types.group() : "").append("</unpackaged>");
        }
        String id = XPathReader.text(call(context, "retrieve", "<retrieveRequest>" + request + "</retrieveRequest>"), "id");
        Element result = status(context, "checkRetrieveStatus", id, "<includeZip>true</includeZip>");
        byte[] zip = Base64.getMimeDecoder().decode(String.valueOf(XPathReader.text(result, "zipFile")));
        String location = context.getString("DownloadLocation");
        try {
            File target = Strings.isNullOrEmpty(location) ? Files.createTempDirectory("retrieve").toFile() : new File(location);
            if (target.getName().toLowerCase().endsWith(".zip")) {
                Files.write(target.toPath(), zip);
            } else {
                ArchiveWriter archive = new ArchiveWriter(null, null);
                archive.setArchiveData(zip);
                archive.setExtractPath(target.getPath());
                Files.createDirectories(target.toPath());
                archive.extractAll();
            }
            context.setOutput("FullPath", target.getPath());
        } catch (Exception e) {
            throw new QueryException("", "The retrieved package cannot be written to " + location + ": " + Strings.getMessage(e), e);
        }
        context.setOutput("Success", XPathReader.text(result, "success"));
        context.commitRow();
    }

    /** The zip of the folder's content (its files at the root of the archive), by ArchiveWriter. */
    private static byte[] zip(File folder) throws QueryException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ArchiveWriter archive = new ArchiveWriter(null, null);
            archive.setOutputStream(out);
            File[] children = folder.listFiles();
            java.util.Arrays.sort(children);
            for (File child : children) archive.includeFiles(child.getPath());
            archive.saveArchive();
        } catch (KeyStoreException e) {
            throw new QueryException("", "The package folder " + folder + " cannot be zipped: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }
}
