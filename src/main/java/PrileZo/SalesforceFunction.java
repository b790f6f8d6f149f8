package PrileZo;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The base of the functions that change Salesforce objects and fields through the metadata API
 * (CREATE, ALTER and DROP TABLE): the statement on the table (ddlTarget) and its wrapper, the
 * parameters of the SOAP calls, and the XML of the custom fields. A column is a custom field
 * named column__c; its SQL type gives the field type (VARCHAR(n) Text, or LongTextArea past 255;
 * INT and the other integers, DOUBLE, DECIMAL(p,s) and the other numbers Number; BOOLEAN and BIT
 * Checkbox; DATE; DATETIME and TIMESTAMP DateTime). Each field made is then granted to the Admin
 * profile, to read and edit.
 */
public class SalesforceFunction {
    protected ChangeStatement ddlTarget;
    protected QueryStatementWrapper queryWrapper;
    protected Hashtable<String, String> requestParams;
    /** StripCustomSuffix: tables are named without "__c". */
    protected boolean omitCustomSuffix;

    protected void initialize(FunctionExecutor executor) {
        SalesforceConnection connection = executor.getContext().getConnection();
        ddlTarget = (ChangeStatement) executor.getContext().getObject("statement");
        queryWrapper = new QueryStatementWrapper(new ConnectionContext(connection), ddlTarget, false);
        requestParams = new Hashtable<String, String>();
        omitCustomSuffix = connection.getBooleanProperty("StripCustomSuffix", false);
    }

    /** The object the table names: with "__c" added when tables are named without it. */
    protected String getObjectName() {
        String name = ddlTarget.getTableName();
        return omitCustomSuffix && !name.toLowerCase().endsWith("__c") ? name + "__c" : name;
    }

    /** createMetadata of the columns as custom fields of the object; their names go into forUpdate. */
    protected String buildCreateFieldsXml(ResultList<ColumnDefinition> columns, String objectName, ArrayList<String> forUpdate)
            throws FunctionException {
        StringBuilder xml = new StringBuilder("<createMetadata xmlns=\"" + SoapRequestFunction.METADATA_NS + "\">");
        for (ColumnDefinition column : columns) {
            String name = column.getName().toLowerCase().endsWith("__c") ? column.getName() : column.getName() + "__c";
            String[] type = column.getDataType().toUpperCase().split("[(,)]");
            int size = type.length > 1 ? Strings.parseInt(type[1].trim(), 0) : 0;
            xml.append("<metadata xsi:type=\"CustomField\"><fullName>").append(PartnerSoap.escape(objectName + "." + name))
                    .append("</fullName><label>").append(PartnerSoap.escape(column.getName())).append("</label>");
            switch (type[0].trim()) {
                case "VARCHAR": case "NVARCHAR": case "CHAR": case "NCHAR": case "TEXT": case "STRING":
                    size = size > 0 ? size : 255;
                    xml.append(size > 255 ? "<type>LongTextArea</type><length>" + size + "</length><visibleLines>3</visibleLines>"
                            : "<type>Text</type><length>" + size + "</length>");
                    break;
                case "INT": case "INTEGER": case "BIGINT": case "SMALLINT": case "TINYINT":
                    xml.append("<type>Number</type><precision>18</precision><scale>0</scale>");
                    break;
                case "DOUBLE": case "FLOAT": case "REAL": case "DECIMAL": case "NUMERIC":
                    xml.append("<type>Number</type><precision>").append(size > 0 ? size : 18).append("</precision><scale>")
                            .append(type.length > 2 ? Strings.parseInt(type[2].trim(), 0) : size > 0 ? 0 : 2).append("</scale>");
                    break;
                case "BOOLEAN": case "BIT":
                    xml.append("<type>Checkbox</type><defaultValue>false</defaultValue>");
                    break;
                case "DATE":
                    xml.append("<type>Date</type>");
                    break;
                case "DATETIME": case "TIMESTAMP":
                    xml.append("<type>DateTime</type>");
                    break;
                default:
                    throw new FunctionException("", "The type " + column.getDataType() + " of the column " + column.getName() + " is not supported.");
            }
            xml.append("</metadata>");
            forUpdate.add(objectName + "." + name);
        }
        return xml.append("</createMetadata>").toString();
    }

    /** updateMetadata of the Admin profile: the fields may be read and edited. */
    protected String buildUpdateFieldsXml(ArrayList<String> fields) {
        StringBuilder xml = new StringBuilder("<updateMetadata xmlns=\"" + SoapRequestFunction.METADATA_NS
                + "\"><metadata xsi:type=\"Profile\"><fullName>Admin</fullName>");
        for (String field : fields) {
            xml.append("<fieldPermissions><editable>true</editable><field>").append(PartnerSoap.escape(field))
                    .append("</field><readable>true</readable></fieldPermissions>");
        }
        return xml.append("</metadata></updateMetadata>").toString();
    }

    /**
     * The field's name as the object spells it. With display names on (UseDisplayNames or
     * StripCustomSuffix) a custom field is also found by its name without "__c", and a field by its label.
     */
    public static String resolveFieldName(boolean useDisplayNames, TableSchema table, String name) {
        Column c = table.findColumn(name, useDisplayNames ? name + "__c" : null);
        for (int i = 0; c == null && useDisplayNames && i < table.getCount(); i++) {
            if (name.equalsIgnoreCase(table.getColumn(i).getAttribute("label"))) c = table.getColumn(i);
        }
        return c == null ? name : c.getName();
    }

    /** Display-name resolution is on when either connection option is set (as the statement wrapper has it). */
    public static boolean usesDisplayNames(SalesforceConnection connection) {
        return connection.getBooleanProperty("UseDisplayNames", false) || connection.getBooleanProperty("StripCustomSuffix", false);
    }
}
