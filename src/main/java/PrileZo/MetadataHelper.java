package PrileZo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.w3c.dom.Element;

/**
 * The schema of the org: describeGlobal (the objects) and describeSObject (the columns of one),
 * called through the SOAP partner API and cached on the connection, and the lookups the
 * operations and the SOQL builder make in them. SchemaLookup, SchemaUtil and SchemaHelper extend
 * this class.
 */
public class MetadataHelper {
    private static final String GLOBAL = "describeGlobal";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** The objects of the org by lower-case name. */
    @SuppressWarnings("unchecked")
    static synchronized Hashtable<String, SObjectInfo> getObjects(SalesforceConnection connection) throws QueryException {
        Hashtable<String, Object> cache = connection.getMetadataCache();
        if (!cache.containsKey(GLOBAL)) {
            Hashtable<String, SObjectInfo> objects = new Hashtable<String, SObjectInfo>();
            Element result = call(connection, "describeGlobal", "");
            for (Element e : XPathReader.children(result, "sobjects")) {
                SObjectInfo info = new SObjectInfo(XPathReader.children(e, "name").get(0).getTextContent());
                readAttributes(e, info.attributes);
                objects.put(info.getName().toLowerCase(), info);
            }
            cache.put(GLOBAL, objects);
        }
        return (Hashtable<String, SObjectInfo>) cache.get(GLOBAL);
    }

    /** The columns of the object, from describeSObject (cached). */
    static synchronized TableSchema describe(SalesforceConnection connection, String table) throws QueryException {
        Hashtable<String, Object> cache = connection.getMetadataCache();
        String key = "describe:" + table.toLowerCase();
        if (!cache.containsKey(key)) cache.put(key, read(connection, table));
        return (TableSchema) cache.get(key);
    }

    /** The columns of the object, from a describeSObject call (not cached). */
    static TableSchema read(SalesforceConnection connection, String table) throws QueryException {
        Element result = call(connection, "describeSObject", "<sObjectType>" + PartnerSoap.escape(objectName(connection, table)) + "</sObjectType>");
        String name = XPathReader.children(result, "name").get(0).getTextContent();
        TableSchema columns = new TableSchema(name);
        for (Element e : XPathReader.children(result, "fields")) {
            ColumnInfo c = new ColumnInfo(XPathReader.children(e, "name").get(0).getTextContent(), name);
            readAttributes(e, c.attributes);
            String soapType = c.getAttribute("soapType");
            c.setAttribute("int_DSType", soapType != null && soapType.startsWith("xsd:") && !soapType.equals("xsd:anyType") ? soapType : "xsd:string");
            c.setAttribute("sf_type", c.getAttribute("type"));
            c.setAttribute("internal", c.getName());
            String referenceTo = c.getAttribute("referenceTo");
            c.setAttribute("isPolymorphic", String.valueOf("true".equals(c.getAttribute("polymorphicForeignKey"))
                    || referenceTo != null && referenceTo.contains(",")));
            columns.add(c);
        }
        return columns;
    }

    static Element call(SalesforceConnection connection, String operation, String body) throws QueryException {
        try {
            XPathReader reader = PartnerSoap.call(connection, "<" + operation + " xmlns=\"" + PartnerSoap.PARTNER_NS + "\">" + body
                    + "</" + operation + ">");
            reader.select("/Envelope/Body/" + operation + "Response/result");
            return reader.getElement();
        } catch (QueryException e) {
            throw e;
        } catch (FunctionException e) {
            throw ProcedureCalls.fault(e);
        }
    }

    /** The object the table names: under StripCustomSuffix a custom object is also found by its name without "__c". */
    static String objectName(SalesforceConnection connection, String table) throws QueryException {
        return connection.getBooleanProperty("StripCustomSuffix", false) && !getObjects(connection).containsKey(table.toLowerCase())
                && getObjects(connection).containsKey(table.toLowerCase() + "__c") ? table + "__c" : table;
    }

    /** The name an object or field is shown by: under StripCustomSuffix a custom one without "__c". */
    static String shownName(SalesforceConnection connection, String name) {
        boolean strip = name != null && name.toLowerCase().endsWith("__c") && connection.getBooleanProperty("StripCustomSuffix", false);
        return strip ? name.substring(0, name.length() - 3) : name;
    }

    /** Copies the text of the simple child elements; a repeated element gives a comma list. */
    private static void readAttributes(Element element, Hashtable<String, String> attributes) {
        for (Element e : XPathReader.children(element, null)) {
            if (!XPathReader.children(e, null).isEmpty() || "true".equals(e.getAttributeNS(XSI, "nil"))) continue;
            String key = XPathReader.localName(e).toLowerCase();
            String old = attributes.get(key);
            attributes.put(key, old == null ? e.getTextContent() : old + "," + e.getTextContent());
        }
    }

    /** The object of describeGlobal with its attributes. The flag is not used. */
    public static TableInfo getTableInfo(DataConnection connection, String table, boolean flag) throws QueryException {
        return getEntity((SalesforceConnection) connection, table);
    }

    public static SObjectInfo getEntity(QueryContext session, String table, boolean flag) throws QueryException {
        return getEntity(session.getConnection(), table);
    }

    private static SObjectInfo getEntity(SalesforceConnection connection, String table) throws QueryException {
        SObjectInfo info = getObjects(connection).get(objectName(connection, table).toLowerCase());
        if (info == null) throw new QueryException("", "The table [" + table + "] does not exist.");
        return info;
    }

    public static ColumnSet getTableColumns(DataConnection connection, String table) throws QueryException {
        return describe((SalesforceConnection) connection, table);
    }

    public static ColumnSet getColumns(StatementContext context, String table) throws QueryException {
        return describe(context.getConnection(), table);
    }

    /** The columns of the entity; "alias.Entity" names the entity after the last dot. */
    public static ObjectDescribe getDescribe(QueryContext session, String entity) throws QueryException {
        return describe(session.getConnection(), entity.substring(entity.lastIndexOf('.') + 1));
    }

    public static TableSchema getTableSchema(QueryContext context, String table) throws QueryException {
        return describe(context.getConnection(), table);
    }

    public static Column getField(String column, ObjectDescribe describe) throws QueryException {
        return describe.getColumn(column);
    }

    /**
     * The column at the path from the table: a column of its own, or one reached through the
     * relationships of the path (Owner.Name: the Name of the object Owner refers to); null when
     * there is none.
     */
    public static Column resolveColumn(SalesforceConnection connection, String table, String path) {
        try {
            ColumnSet columns = describe(connection, table);
            Column c = columns.findColumn(path, null);
            int dot = path.indexOf('.');
            for (int i = 0; c == null && dot > 0 && i < columns.getCount(); i++) {
                if (path.substring(0, dot).equalsIgnoreCase(columns.getColumn(i).getAttribute("relationshipName"))) {
                    c = resolveColumn(connection, Strings.split(columns.getColumn(i).getAttribute("referenceTo"), ",")[0], path.substring(dot + 1));
                }
            }
            return c;
        } catch (QueryException e) {
            return null;
        }
    }

    /** The name of the object as Salesforce spells it; the name as given when it is unknown. */
    public static String resolveEntityName(boolean tooling, QueryContext session, String entity) {
        try {
            return getEntity(session.getConnection(), entity).getName();
        } catch (QueryException e) {
            return entity;
        }
    }

    public static String resolveFieldName(boolean tooling, ObjectDescribe describe, String column) {
        Column c = describe == null ? null : describe.findColumn(column, null);
        return c == null ? column : c.getName();
    }

    /** The column as written in SOQL for the entity: its path as given. */
    public static String qualifyField(boolean tooling, QueryContext session, String entity, String column) {
        return column;
    }

    public static String getAttribute(Column column, String attribute) {
        return column.getAttribute(attribute);
    }

    public static String getAttribute(AttributeMap attributes, String name) {
        return attributes == null ? null : attributes.get(name);
    }

    /** The compound field (such as an address) the column is part of; null for a plain column. */
    public static String getAggregateName(Column column) {
        return column.getAttribute("compoundFieldName");
    }

    public static String getFieldName(Column column) {
        return column.getAttribute("other:internalname");
    }

    public static String formatTime(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Puts the literal value (or values, for a list) that the comparison compares its column with
     * into result; false when the right side is not made of literals.
     */
    public static boolean matchInternalName(Comparison comparison, RecordLookup lookup, RecordLookup result, Object scope,
            Operator operator, String attribute) {
        Expression right = comparison.getRightExpression();
        if (right instanceof ListValue) {
            List<String> values = new ArrayList<String>();
            for (Expression e : ((ListValue) right).getItems()) {
                if (!e.isConstant()) return false;
                values.add(e.toText(null));
            }
            result.setValues(values);
            return true;
        }
        if (!right.isConstant()) return false;
        result.setValue(right.toText(null));
        return true;
    }

    /** The date and date-time columns of the table. */
    public static String[] getDateFields(QueryContext context, TableAlias table, Object logger) throws QueryException {
        List<String> names = new ArrayList<String>();
        for (ColumnInfo c : describe(context.getConnection(), table.getTableName()).getColumns()) {
            if (c.getAttribute("int_DSType").startsWith("xsd:date")) names.add(c.getName());
        }
        return names.toArray(new String[0]);
    }
}
