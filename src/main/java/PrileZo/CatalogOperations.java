/*
 * Serves the catalogue's system tables and its relationship views as rows written to a
 * StatementContext. The table list merges the org's objects from MetadataHelper with the
 * non-internal .RSD view scripts of the registry, sorted by type and then by name. Columns and
 * indexes come through the connection's metadata provider, with its errors wrapped as
 * QueryException by provided(). The view operations find their table through table(), which
 * follows PushTableNameAs before TableName. They then read describeSObject or describeLayout
 * answers from MetadataHelper.call, and each row is finished by commitRow, or pushed whole for
 * indexes.
 */
package PrileZo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.w3c.dom.Element;

/**
 * The operations of the catalogue's scripts: the system tables (sys_tables, sys_tablecolumns,
 * sys_indexes, sys_connect, sys_clearmetadatacache) and the views Formulas, PickListValues,
 * PolymorphicColumnsRelationships and TableRelationships. The columns and indexes come from the
 * connection's metadata provider; a view's table is the request's TableName (or the name its
 * script's PushTableNameAs gives), which it requires.
 */
public class CatalogOperations {
    /** The objects of the org (TABLE) and the views of the registry (VIEW), by name. */
    static List<String[]> tables(SalesforceConnection connection) throws QueryException {
        List<String[]> tables = new ArrayList<String[]>();
        // Each object is listed as TABLE under the name MetadataHelper.shownName gives it for this
        // connection.
        for (SObjectInfo t : MetadataHelper.getObjects(connection).values()) tables.add(new String[] { MetadataHelper.shownName(connection, t.getName()), "TABLE" });
        String[] scripts;
        try {
            scripts = ScriptRegistry.forSalesforce().getScriptNames();
        } catch (FunctionException e) {
            throw QueryException.of(e);
        }
        for (String name : scripts) {
            // Only .RSD scripts not prefixed SYS_ are loaded, and the first rsb:info child of each
            // supplies the view's title; other scripts give null and are passed over.
            Element info = name.endsWith(".RSD") && !name.startsWith("SYS_") ? XPathReader.children(ScriptInterpreter.load(name), "rsb:info").get(0) : null;
            // Scripts marked other:isinternal="true" stay hidden from the list.
            if (info != null && !"true".equals(info.getAttribute("other:isinternal"))) tables.add(new String[] { info.getAttribute("title"), "VIEW" });
        }
        // Sorts by type first, and "TABLE" compares below "VIEW", so every table precedes any
        // view; names within a type compare ignoring case, e.g. "account" before "Case".
        tables.sort((a, b) -> a[1].equals(b[1]) ? a[0].compareToIgnoreCase(b[0]) : a[1].compareTo(b[1]));
        return tables;
    }

    static void listTables(StatementContext context) throws QueryException {
        list(context, "TABLE");
    }

    static void listViews(StatementContext context) throws QueryException {
        list(context, "VIEW");
    }

    private static void list(StatementContext context, String type) throws QueryException {
        // The full list is rebuilt through tables() on each call, and then filtered by type; Id
        // and TableName both carry the name, and Type and TableType both carry the type.
        for (String[] t : tables(context.getConnection())) {
            if (!t[1].equals(type)) continue;
            context.setOutput("Id", t[0]);
            context.setOutput("CatalogName", DatabaseInfo.CATALOG);
            context.setOutput("SchemaName", DatabaseInfo.SCHEMA);
            context.setOutput("TableName", t[0]);
            context.setOutput("Type", type);
            context.setOutput("TableType", type);
            context.commitRow();
        }
    }

    /** The tables the request names in TableName, or all of them. */
    private static List<String> named(StatementContext context) throws QueryException {
        List<String> names = new ArrayList<String>();
        // A TableName that is present, even an empty one, names just that table; only null falls
        // back to every table and view.
        if (context.getString("TableName") != null) names.add(context.getString("TableName"));
        else for (String[] t : tables(context.getConnection())) names.add(t[0]);
        return names;
    }

    static ColumnMetadata[] columns(SalesforceConnection connection, String table) throws QueryException {
        // The lambda runs inside provided(), so the provider's checked exceptions reach the caller
        // as a QueryException.
        return provided(() -> connection.getMetadataProvider().getColumns(DatabaseInfo.CATALOG, DatabaseInfo.SCHEMA, table));
    }

    static IndexInfo[] indexes(SalesforceConnection connection, String table) throws QueryException {
        return provided(() -> connection.getMetadataProvider().getIndexes(DatabaseInfo.CATALOG, DatabaseInfo.SCHEMA, table));
    }

    /** What the metadata provider gives; its error as a QueryException. */
    private static <T> T provided(Callable<T> provider) throws QueryException {
        try {
            return provider.call();
        } catch (QueryException e) {
            throw e;
        } catch (Exception e) {
            throw new QueryException("", Strings.getMessage(e), e);
        }
    }

    static void listColumns(StatementContext context) throws QueryException {
        for (String table : named(context)) {
            for (ColumnMetadata m : columns(context.getConnection(), table)) {
                // The cast expects the provider's columns to be Column objects, whose attributes
                // carry the describe values read below.
                Column c = (Column) m;
                context.setOutput("TableName", table);
                context.setOutput("ColumnName", MetadataHelper.shownName(context.getConnection(), c.getName()));
                context.setOutput("IsKey", String.valueOf(c.isKey()));
                context.setOutput("SystemDataType", c.getDataTypeName());
                // IsReadOnly is true only when updateable is exactly "false", while IsNullable is
                // true unless nillable is exactly "false"; a missing attribute therefore reads as
                // writable and nullable.
                context.setOutput("IsReadOnly", String.valueOf("false".equals(c.getAttribute("updateable"))));
                context.setOutput("IsNullable", String.valueOf(!"false".equals(c.getAttribute("nillable"))));
                context.setOutput("IsDBGenerated", String.valueOf(c.isDbGenerated()));
                context.setOutput("Description", c.getDescription());
                context.commitRow();
            }
        }
    }

    static void listIndexes(StatementContext context) throws QueryException {
        for (String table : named(context)) {
            for (IndexInfo index : indexes(context.getConnection(), table)) {
                // Each index goes out as a whole row copied from the IndexInfo, with TableName
                // added, rather than being set column by column.
                ServiceRequest row = index.copy();
                row.setValue("TableName", table);
                context.push(row);
            }
        }
    }

    /** Asks Salesforce for the session's user: a row Success=true when the connection works. */
    static void testConnection(StatementContext context) throws QueryException {
        try {
            // Only the success of the call matters and its answer is discarded; a failure throws
            // instead of giving a Success=false row.
            PartnerSoap.call(context.getConnection(), "<getUserInfo xmlns=\"" + PartnerSoap.PARTNER_NS + "\"/>");
        } catch (FunctionException e) {
            throw QueryException.of(e);
        }
        context.setOutput("Success", "true");
        context.commitRow();
    }

    static void clearMetadataCache(StatementContext context) throws QueryException {
        context.getConnection().clearMetadataCache();
        context.setOutput("Success", "true");
        context.commitRow();
    }

    /** The view's table: the request's value under the name PushTableNameAs gives, or its TableName. */
    private static String table(StatementContext context, String view) throws QueryException {
        // Example: with PushTableNameAs=ObjectName and ObjectName=Account the table is Account; if
        // the named value is null, TableName is used, and an empty or missing result is error 300.
        String as = context.getString("PushTableNameAs");
        String table = as == null ? null : context.getString(as);
        if (table == null) table = context.getString("TableName");
        if (Strings.isNullOrEmpty(table)) throw QueryException.of(ErrorFactory.create("300", "The attribute {0} is required by {1}.", "TableName", view));
        return table;
    }

    static void getFormulas(StatementContext context) throws QueryException {
        String table = table(context, "Formulas");
        for (ColumnMetadata m : columns(context.getConnection(), table)) {
            Column c = (Column) m;
            // Only columns whose calculatedFormula attribute is non-empty give a row.
            if (Strings.isNullOrEmpty(c.getAttribute("calculatedFormula"))) continue;
            // The row takes the column's entity name, not the requested table name.
            context.setOutput("TableName", c.getEntityName());
            context.setOutput("ColumnName", c.getName());
            context.setOutput("Formula", c.getAttribute("calculatedFormula"));
            context.commitRow();
        }
    }

    /**
     * The picklist values of the table's columns, from its describe, or those its record type
     * RecordTypeId allows (describeLayout).
     */
    static void pickListValues(StatementContext context) throws QueryException {
        Element describe = describe(context, table(context, "PickListValues"));
        // The table name is taken from the describe answer, so the rows carry the name that
        // Salesforce returns.
        String table = XPathReader.text(describe, "name");
        String recordType = context.getString("RecordTypeId");
        List<Element> fields = XPathReader.children(describe, "fields");
        if (!Strings.isNullOrEmpty(recordType)) {
            // With RecordTypeId set, describeLayout replaces the describe's fields with the
            // picklistsForRecordType entries of the first recordTypeMappings entry, and those
            // entries hold the column name under picklistName instead of name.
            Element layout = MetadataHelper.call(context.getConnection(), "describeLayout",
                    ProcedureCalls.element("sObjectType", table) + ProcedureCalls.element("recordTypeIds", recordType));
            fields = XPathReader.children(XPathReader.children(layout, "recordTypeMappings").get(0), "picklistsForRecordType");
        }
        String name = Strings.isNullOrEmpty(recordType) ? "name" : "picklistName";
        for (Element field : fields) {
            for (Element value : XPathReader.children(field, "picklistValues")) {
                // ID joins the column and the value with "|", e.g. Status|Open, so it stays unique
                // across columns that share a value.
                context.setOutput("ID", XPathReader.text(field, name) + "|" + XPathReader.text(value, "value"));
                context.setOutput("TableName", table);
                context.setOutput("ColumnName", XPathReader.text(field, name));
                context.setOutput("PickList_Value", XPathReader.text(value, "value"));
                context.setOutput("PickList_Label", XPathReader.text(value, "label"));
                context.setOutput("PickList_IsActive", XPathReader.text(value, "active"));
                context.setOutput("PickList_IsDefault", XPathReader.text(value, "defaultValue"));
                context.commitRow();
            }
        }
    }

    /** A row for each table a polymorphic column of the table refers to. */
    static void polymorphicRelations(StatementContext context) throws QueryException {
        String table = table(context, "PolymorphicColumnsRelationships");
        for (ColumnMetadata m : columns(context.getConnection(), table)) {
            Column c = (Column) m;
            if (!"true".equals(c.getAttribute("isPolymorphic"))) continue;
            // The referenceTo list is split on commas, one row per referenced table;
            // "Account,Contact" gives two rows with the same ColumnName.
            for (String referenced : Strings.split(c.getAttribute("referenceTo"), ",")) {
                context.setOutput("TableName", c.getEntityName());
                context.setOutput("ColumnName", c.getName());
                context.setOutput("SalesforceType", c.getAttribute("sf_type"));
                context.setOutput("PrimaryKeyName", "Id");
                context.setOutput("RelationshipName", c.getAttribute("relationshipName"));
                context.setOutput("ReferencedTableName", referenced);
                context.setOutput("ReferencedColumnName", "Id");
                context.setOutput("ForeignKeyName", c.getName());
                context.commitRow();
            }
        }
    }

    /** One row of the table's child relationships, each attribute as a comma list in their order. */
    static void describeObject(StatementContext context) throws QueryException {
        Element describe = describe(context, table(context, "TableRelationships"));
        String[] names = { "relationshipName", "childSObject", "field", "cascadeDelete", "deprecatedAndHidden" };
        String[] outputs = { "relationshipnames", "childtables", "childtableRelatedFields", "cascadeDeletes", "deprecatedAndHiddens" };
        List<List<String>> lists = new ArrayList<List<String>>();
        for (int i = 0; i < names.length; i++) lists.add(new ArrayList<String>());
        for (Element r : XPathReader.children(describe, "childRelationships")) {
            // Relationships without a name are skipped entirely, so the five lists stay aligned by
            // position.
            if (Strings.isNullOrEmpty(XPathReader.text(r, "relationshipName"))) continue;
            // A missing attribute becomes "" for the first three names and "false" for the two
            // flags, so each list gains one entry per relationship.
            for (int i = 0; i < names.length; i++) lists.get(i).add(XPathReader.text(r, names[i]) == null ? (i < 3 ? "" : "false") : XPathReader.text(r, names[i]));
        }
        context.setOutput("tablename", XPathReader.text(describe, "name"));
        // Each attribute is output as a comma list, and the nth entries of all five lists describe
        // the same relationship.
        for (int i = 0; i < names.length; i++) context.setOutput(outputs[i], String.join(",", lists.get(i)));
        context.commitRow();
    }

    private static Element describe(StatementContext context, String table) throws QueryException {
        // The table name is escaped for XML before it is put into the SOAP body.
        return MetadataHelper.call(context.getConnection(), "describeSObject", "<sObjectType>" + PartnerSoap.escape(table) + "</sObjectType>");
    }
}
