/*
 * Writes a script for a table or a report and either saves it or returns it. createSchema turns a
 * table's describe into one attr per column plus four method blocks. createReportSchema turns a
 * report's detail columns into attrs plus a GET block. Both pass their attrs and body through
 * script, which wraps them in the registry's rsb namespace. The result then goes to write, which
 * saves the file or returns its bytes and commits a single result row.
 */
package PrileZo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * CreateSchema and CreateReportSchema (op salesforceadoCreateSchema,
 * salesforceadoCreateReportSchema): write the script of a table (its describe's columns, the
 * method blocks of SYS_DATA for that table) or of a report (its detail columns by label, a GET
 * block running GetCustomReport) in the format of the scripts of ScriptRegistry. The script goes
 * to FileName, or to Location as Name.rsd, or with WriteToFile=false comes back as base64 FileData.
 */
class SchemaWriter {
    static void createSchema(StatementContext context) throws QueryException {
        context.getConnection().checkConstraint(context.getString("ConstraintType"), "CreateSchema");
        TableSchema table = MetadataHelper.read(context.getConnection(), context.getString("TableName"));
        StringBuilder attrs = new StringBuilder();
        for (ColumnInfo c : table.getColumns()) {
            // The describe's "bool" becomes "boolean" because SchemaColumnType.of knows only that
            // spelling; "bool" would be typed as a string.
            String type = c.getDataTypeName().equals("bool") ? "boolean" : c.getDataTypeName();
            // A column is required only when it is not nillable, is createable and is not
            // defaulted on create; a field with a default on create stays required="false".
            boolean required = "false".equals(c.getAttribute("nillable")) && "true".equals(c.getAttribute("createable"))
                    && !"true".equals(c.getAttribute("defaultedOnCreate"));
            // The key attribute appears only on key columns and columnsize only when the size is
            // above 0. readonly follows isDbGenerated, and the name and desc are escaped.
            attrs.append("    <attr name=\"").append(PartnerSoap.escape(c.getName())).append("\" xs:type=\"").append(type).append("\"")
                    .append(c.isKey() ? " key=\"true\"" : "").append(" readonly=\"").append(c.isDbGenerated()).append("\" required=\"").append(required)
                    .append("\"").append(c.getSize() > 0 ? " columnsize=\"" + c.getSize() + "\"" : "").append(" desc=\"")
                    .append(PartnerSoap.escape(c.getDescription())).append("\"/>\n");
        }
        // The describe's entity name, not the TableName input, supplies the Table value, the
        // script title and the default file name.
        String name = table.getEntityName();
        StringBuilder body = new StringBuilder("  <rsb:set attr=\"Table\" value=\"" + PartnerSoap.escape(name) + "\"/>\n");
        // Each pair yields a method block that pushes the rows of salesforceado plus the verb with
        // _input as input; MERGE, for example, runs salesforceadoUpdate.
        for (String[] block : new String[][] { { "GET", "Select" }, { "POST", "Add" }, { "MERGE", "Update" }, { "DELETE", "Delete" } }) {
            body.append("  <rsb:script method=\"").append(block[0]).append("\">\n    <rsb:push op=\"salesforceado").append(block[1])
                    .append("\" input=\"_input\"/>\n  </rsb:script>\n");
        }
        write(context, script(name, context.getString("TableDescription"), attrs, body), name, context.getString("FileName"));
    }

    /** The report's detail columns come from the report resource read without its rows. */
    static void createReportSchema(StatementContext context) throws QueryException {
        context.getConnection().checkConstraint(context.getString("ConstraintType"), "CreateReportSchema");
        String id = context.getString("ReportId");
        // Encoding the id keeps it a single path segment of the report resource.
        JsonObject report = ProcedureCalls.json(ProcedureCalls.call(context.getConnection(), "GET",
                ProcedureCalls.data(context.getConnection()) + "/analytics/reports/" + Strings.urlEncode(id), null, null));
        StringBuilder attrs = new StringBuilder();
        // Each key of detailColumnInfo is the column's internal name, and its value holds the
        // label and dataType.
        for (Map.Entry<String, JsonElement> e : report.getAsJsonObject("reportExtendedMetadata").getAsJsonObject("detailColumnInfo").entrySet()) {
            JsonObject column = e.getValue().getAsJsonObject();
            String type = column.get("dataType").getAsString().toLowerCase();
            // The report type is mapped to a script type: "currency" or "percent" becomes
            // "double", "date" is kept, and "picklist" becomes "string".
            type = type.matches("boolean|int|date|datetime") ? type : type.matches("double|currency|percent") ? "double" : "string";
            attrs.append("    <attr name=\"").append(PartnerSoap.escape(column.get("label").getAsString())).append("\" xs:type=\"").append(type)
                    .append("\" readonly=\"true\" other:internalname=\"").append(PartnerSoap.escape(e.getKey())).append("\"/>\n");
        }
        StringBuilder body = new StringBuilder("  <rsb:set attr=\"operationname\" value=\"salesforceGetCustomReport\"/>\n"
                + "  <rsb:set attr=\"reportId\" value=\"" + PartnerSoap.escape(id) + "\"/>\n  <rsb:set attr=\"UseReportAPI\" value=\"true\"/>\n"
                + "  <rsb:script method=\"GET\">\n    <rsb:call op=\"salesforceadoExecuteOperation\" output=\"out\">\n      <rsb:push item=\"out\"/>\n"
                + "    </rsb:call>\n  </rsb:script>\n");
        String name = context.getString("ReportName");
        // With no file name, a report script always goes to Location as ReportName.rsd or comes
        // back as FileData.
        write(context, script(name, context.getString("Description"), attrs, body), name, null);
    }

    /** The script, in the namespace of the registry's scripts. */
    private static String script(String title, String description, CharSequence attrs, CharSequence body) throws QueryException {
        // The rsb namespace is read as a plain attribute of the root of SYS_DATA.RSD, since load
        // parses without namespaces.
        return "<rsb:script xmlns:rsb=\"" + ScriptInterpreter.load("SYS_DATA.RSD").getAttribute("xmlns:rsb") + "\">\n  <rsb:info title=\"" + PartnerSoap.escape(title) + "\" desc=\""
                + PartnerSoap.escape(description) + "\">\n" + attrs + "  </rsb:info>\n" + body + "</rsb:script>\n";
    }

    /**
     * Writes the script to the file (Location/title.rsd when none is named) and gives its path as
     * SchemaFile; with WriteToFile=false gives it as base64 FileData instead.
     */
    private static void write(StatementContext context, String script, String title, String fileName) throws QueryException {
        byte[] data = script.getBytes(StandardCharsets.UTF_8);
        // When WriteToFile is absent, parseBoolean's default of true saves the script to a file.
        if (Strings.parseBoolean(context.getString("WriteToFile"), true)) {
            // "%APPDATA%" becomes user.home and backslashes become the platform separator, so on
            // Unix "%APPDATA%\Schemas" becomes "<home>/Schemas/Account.rsd".
            File file = !Strings.isNullOrEmpty(fileName) ? new File(fileName) : new File(context.getConnection().getProperty("Location")
                    .replace("%APPDATA%", System.getProperty("user.home")).replace('\\', File.separatorChar), title + ".rsd");
            try {
                // getParentFile is null for a bare file name, so no directories are created and
                // the path is relative to the working directory.
                if (file.getParentFile() != null) Files.createDirectories(file.getParentFile().toPath());
                Files.write(file.toPath(), data);
            } catch (Exception e) {
                throw new QueryException("", "The schema file " + file + " cannot be written: " + Strings.getMessage(e), e);
            }
            context.setOutput("SchemaFile", file.getPath());
        } else {
            context.setOutput("FileData", Strings.toBase64(data));
        }
        // Both branches end with the same single result row.
        context.setOutput("Result", "Success");
        context.setOutput("Success", "true");
        context.commitRow();
    }
}
