package PrileZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The catalogue through the driver (issue 9): system tables, metadata, views, EXEC, content upload, reports. */
class CatalogTest extends StandInBase {

    /**
     * Delegates to SelectTest.rows, which opens a connection with the extra settings (null for
     * none) and flattens each row.
     */
    static List<String> rows(String extra, String sql) throws SQLException {
        return SelectTest.rows(extra, sql);
    }

    /** The rows of the result set, the columns named joined by '|'. */
    static List<String> rows(ResultSet rs, String... columns) throws SQLException {
        List<String> rows = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            // A null value is written as "null" by StringBuilder.append. For example, a row whose
            // columns give "Umbrella" and "" becomes "Umbrella|".
            for (String c : columns) row.append(row.length() > 0 ? "|" : "").append(rs.getString(c));
            rows.add(row.toString());
        }
        return rows;
    }

    static String error(String extra, String sql) {
        // assertThrows fails the test when the query succeeds. Otherwise the driver's message is
        // returned for an exact match.
        return assertThrows(SQLException.class, () -> rows(extra, sql)).getMessage();
    }

    @Test
    void systemTablesListTablesViewsColumnsIndexesAndTheConnection() throws Exception {
        // All five views are listed, in this order, when the filter asks for VIEW.
        assertEquals(List.of("Formulas|VIEW", "JobRecordResultsV2|VIEW", "PickListValues|VIEW", "PolymorphicColumnsRelationships|VIEW",
                "TableRelationships|VIEW"), rows(null, "SELECT TableName, TableType FROM sys_tables WHERE Type = 'VIEW'"));
        assertEquals(List.of("Salesforce|Salesforce|Account|TABLE"), rows(null, "SELECT CatalogName, SchemaName, TableName, Type FROM sys_tables WHERE TableName = 'Account'"));
        // SELECT * on sys_tablecolumns returns seven columns per row, joined here. The custom
        // field differs from Id in the second and fifth values.
        assertEquals(List.of("Id|true|string|true|false|true|Account ID", "Revenue_Band__c|false|string|true|true|true|Revenue Band"),
                rows(null, "SELECT * FROM sys_tablecolumns WHERE TableName = 'Account' AND ColumnName IN ('Id', 'Revenue_Band__c')"));
        // Both the primary key and the custom field's index are listed, each with the kind shown
        // in the fifth column.
        assertEquals(List.of("PK_Account_Id|Id|true|true|PRIMARY KEY|A", "IX_Account_AccountNumber__c|AccountNumber__c|false|false|INDEX|A"),
                rows(null, "SELECT * FROM sys_indexes WHERE TableName = 'Account'"));
        assertEquals(List.of("true"), rows(null, "SELECT * FROM sys_connect"));
        // An unknown column is reported with the table's name as the driver spells it.
        assertEquals("The column [Nope] does not exist in [Sys_Tables].", error(null, "SELECT Nope FROM sys_tables"));
    }

    @Test
    void databaseMetaDataAnswersLikeTheSystemTablesCachedUntilCleared() throws Exception {
        List<Map<String, Object>> fields = stubs.Org.fields(standIn.org.object("Account"));
        // One connection caches metadata and one does not, so the same change can be seen through
        // both.
        try (Connection cached = connect("CacheMetadata=true"); Connection plain = connect(null)) {
            DatabaseMetaData md = cached.getMetaData();
            assertEquals(List.of("Account|TABLE"), rows(md.getTables("Salesforce", null, "Acc%", new String[] { "TABLE" }), "TABLE_NAME", "TABLE_TYPE"));
            // DATA_TYPE holds java.sql.Types codes, 12 for VARCHAR and 4 for INTEGER. NULLABLE 0
            // means no nulls and 1 means nullable. ORDINAL_POSITION gives each column's place in
            // the describe.
            assertEquals(List.of("Name|12|255|0|3", "NumberOfEmployees|4|8|1|7"),
                    rows(md.getColumns(null, null, "Account", "N%"), "COLUMN_NAME", "DATA_TYPE", "COLUMN_SIZE", "NULLABLE", "ORDINAL_POSITION"));
            // With unique set to true, only the primary key index is returned; the non-unique
            // index on AccountNumber__c is left out.
            assertEquals(List.of("PK_Account_Id|Id|false"), rows(md.getIndexInfo(null, null, "Account", true, true), "INDEX_NAME", "COLUMN_NAME", "NON_UNIQUE"));
            assertEquals(List.of("Account|Id|1"), rows(md.getPrimaryKeys(null, null, "Account"), "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ"));
            fields.add(new java.util.LinkedHashMap<String, Object>(Map.of("name", "Extra__c", "type", "string", "label", "Extra")));
            // The cached connection still answers from its earlier describe, so the new field is
            // missing. The plain connection sees it at once.
            assertEquals(List.of(), rows(md.getColumns(null, null, "Account", "Extra%"), "COLUMN_NAME"));
            assertEquals(List.of("Extra__c"), rows(plain.getMetaData().getColumns(null, null, "Account", "Extra%"), "COLUMN_NAME"));
            // Clearing the cache makes the next getColumns on the cached connection read the
            // describe again, so Extra__c appears.
            cached.createStatement().execute("EXEC sys_clearmetadatacache");
            assertEquals(List.of("Extra__c"), rows(md.getColumns(null, null, "Account", "Extra%"), "COLUMN_NAME"));
        } finally {
            fields.remove(fields.size() - 1);
        }
    }

    @Test
    void getPrimaryKeysNumbersTheColumnsOfATwoColumnKeyUnderOneName() throws Exception {
        try (Connection c = connect(null)) {
            // Both key columns carry the same PK_NAME, numbered 1 and 2 by KEY_SEQ in key order.
            assertEquals(List.of("ChildsObject|1|PK_TableRelationships_ChildsObject", "RelationshipName|2|PK_TableRelationships_ChildsObject"),
                    rows(c.getMetaData().getPrimaryKeys(null, null, "TableRelationships"), "COLUMN_NAME", "KEY_SEQ", "PK_NAME"));
        }
    }

    @Test
    void viewsReadTheDescribeOfTheTableTheyRequire() throws Exception {
        // Formulas gives the table, the formula field and its formula text.
        assertEquals(List.of("Account|Revenue_Band__c|IF(AnnualRevenue > 1000000, 'Large', 'Small')"), rows(null, "SELECT * FROM Formulas WHERE TableName = 'Account'"));
        assertEquals(List.of("Type|Prospect|Prospect|Prospect|true|false", "Type|Customer|Customer|Customer|true|true"), rows(null,
                "SELECT ID, PickList_Value, PickList_Label, PickList_IsActive, PickList_IsDefault FROM PickListValues WHERE TableName = 'Account' AND ColumnName = 'Type'"));
        // A polymorphic column gives one row per table it can reference.
        assertEquals(List.of("WhatId|What|Account", "WhatId|What|Opportunity"), rows(null,
                "SELECT ColumnName, RelationshipName, ReferencedTableName FROM PolymorphicColumnsRelationships WHERE TableName = 'Event'"));
        assertEquals(List.of("Contact|Contacts|AccountId|Account|false|false", "Opportunity|Opportunities|AccountId|Account|false|true"),
                rows(null, "SELECT * FROM TableRelationships WHERE TableName = 'Account' AND Field = 'AccountId'"));
        // Formulas and TableRelationships both refuse a query without TableName before any
        // describe is read.
        assertEquals("The attribute TableName is required by Formulas.", error(null, "SELECT * FROM Formulas"));
        assertEquals("The attribute TableName is required by TableRelationships.", error(null, "SELECT * FROM TableRelationships"));
    }

    @Test
    void pickListValuesOfARecordTypeAreThoseItAllows() throws Exception {
        // With a record type, only the values that record type allows are listed, here one.
        assertEquals(List.of("Industry|Energy"), rows(null,
                "SELECT ID FROM PickListValues WHERE TableName = 'Account' AND ColumnName = 'Industry' AND RecordTypeId = '012000000000001AAA'"));
    }

    @Test
    void pickListValuesOfARecordTypeIdNamingNoRecordTypeOfTheTableIsAnError() throws Exception {
        // A record type id that names no record type of Account gives the server's fault, passed
        // on with its code prefixed.
        assertEquals("[sf:INVALID_ID_FIELD] INVALID_ID_FIELD: Invalid record type id: 012000000000009AAA",
                error(null, "SELECT * FROM PickListValues WHERE TableName = 'Account' AND RecordTypeId = '012000000000009AAA'"));
    }

    @Test
    void uploadContentDocumentCreatesContentVersions() throws Exception {
        Path dir = Files.createTempDirectory("upload");
        Files.writeString(dir.resolve("README"), "read me");
        Files.writeString(dir.resolve("notes.txt"), "some notes");
        // a file without an extension: its name is the title
        String id = rows(null, "EXEC UploadContentDocument FullPath = '" + dir.resolve("README") + "'").get(0).split("\\|")[0];
        assertEquals(List.of("README|README|7"), rows(null, "SELECT Title, PathOnClient, ContentSize FROM ContentVersion WHERE Id = '" + id + "'"));
        // With data instead of a path, PathOnClient is built as Title + "." + FileExtension, and
        // ContentSize is the size of the decoded data.
        id = rows(null, "EXEC UploadContentDocument(Base64Data => 'aGk=', Title => 'hi', FileExtension => 'txt')").get(0).split("\\|")[0];
        assertEquals(List.of("hi.txt|2"), rows(null, "SELECT PathOnClient, ContentSize FROM ContentVersion WHERE Id = '" + id + "'"));
        // several values of a multi-valued input, a folder, or the rows of a temporary table: one batch
        assertEquals(2, rows(null, "EXEC UploadContentDocument FullPath = '" + dir.resolve("notes.txt") + "', FullPath = '" + dir.resolve("README") + "'").size());
        assertEquals(2, rows(null, "EXEC UploadContentDocument FolderPath = '" + dir + "'").size());
        try (Connection c = connect(null); Statement s = c.createStatement()) {
            // Each INSERT fills one row of the temporary table, and the EXEC below runs on the
            // same connection that filled it.
            for (String data : new String[] { "YQ==", "Yg==" }) {
                assertEquals(1, s.executeUpdate("INSERT INTO Files#TEMP (Base64Data, Title, FileExtension) VALUES ('" + data + "', 't', 'bin')"));
            }
            assertEquals(2, rows(s.executeQuery("EXEC UploadContentDocument ContentDocumentTempTable = 'Files#TEMP'"), "Id", "ContentDocumentId").size());
        }
        // A Title alone is neither a full set of data inputs nor a path, so the procedure refuses.
        assertEquals("You must specify either the Base64Data, Title and the FileExtension or the FullPath to the file.",
                error(null, "EXEC UploadContentDocument Title = 'x'"));
        // On a read-only connection the upload is refused before any record is inserted.
        assertEquals("The connection is read-only: UploadContentDocument cannot insert records.",
                error("Readonly=true", "EXEC UploadContentDocument(Base64Data => 'aGk=', Title => 'hi', FileExtension => 'txt')"));
    }

    @Test
    void uploadContentDocumentTakesEveryRowOfATempTableMixingPathsAndData() throws Exception {
        Path file = Files.writeString(Files.createTempDirectory("upload").resolve("one.txt"), "one");
        try (Connection c = connect(null); Statement s = c.createStatement()) {
            // The rows mix paths and data. PathOnClient ends with the file's own extension for a
            // path (mix1.txt) and with FileExtension for data (mix2.md).
            s.executeUpdate("INSERT INTO Mix#TEMP (FullPath, Title) VALUES ('" + file + "', 'mix1')");
            s.executeUpdate("INSERT INTO Mix#TEMP (Base64Data, Title, FileExtension) VALUES ('dHdv', 'mix2', 'md')");
            s.executeUpdate("INSERT INTO Mix#TEMP (FullPath, Title) VALUES ('" + file + "', 'mix3')");
            assertEquals(3, rows(s.executeQuery("EXEC UploadContentDocument ContentDocumentTempTable = 'Mix#TEMP'"), "Id").size());
        }
        // ORDER BY Title gives mix1, mix2 and mix3 in that order. That all three are listed shows
        // that every row of the table was uploaded, whatever its kind.
        assertEquals(List.of("mix1.txt", "mix2.md", "mix3.txt"), rows(null, "SELECT PathOnClient FROM ContentVersion WHERE Title LIKE 'mix%' ORDER BY Title"));
    }

    @Test
    void getCustomReportGivesTheDetailRowsUnderTheColumnLabels() throws Exception {
        try (Connection c = connect(null)) {
            ResultSet rs = c.createStatement().executeQuery("EXEC GetCustomReport(ReportId => '00O000000000001AAA')");
            // Result columns are named by the report's labels, spaces included.
            assertEquals("Account Name", rs.getMetaData().getColumnLabel(1));
            // Amounts come back already formatted as currency text. A report row with no revenue
            // gives an empty string, so Umbrella ends with "|".
            assertEquals(List.of("Acme|$5,000,000.00", "Globex|$800,000.00", "Initech|$1,200,000.00", "Umbrella|"), rows(rs, "Account Name", "Annual Revenue"));
        }
        assertEquals(List.of("Initech|Banking"), rows(null,
                "EXEC GetCustomReport(ReportId => '00O000000000001AAA', reportFilter => 'WHERE INDUSTRY = ''Banking'' AND ACCOUNT.NAME LIKE ''Ini%''')")
                .stream().map(r -> r.substring(0, r.indexOf("|", r.indexOf("|") + 1))).toList());
        assertEquals("The attribute reportId is required by GetCustomReport.", error(null, "EXEC GetCustomReport"));
    }

    @Test
    void execHandsTheProcedureItsInputsDefaultsAndConstraint() throws Exception {
        List<String> seen = new ArrayList<String>();
        java.util.function.Supplier<RequestOperation> convertLead = ExecuteOperation.OPERATIONS.put("salesforceconvertlead", () -> context -> {
            seen.add(context.getString("LeadId#1") + "," + context.getString("LeadId#2") + "," + context.getString("SendNotificationEmail#1")
                    + "," + context.getString("ConstraintType"));
            context.setOutput("Success", "true");
            context.commitRow();
        });
        java.util.function.Supplier<RequestOperation> results = ExecuteOperation.OPERATIONS.put("salesforcejobrecordresultsv2", () -> context -> {
            context.setOutput("ID", "751");
            context.commitRow();
        });
        try {
            // a view's row takes the values of its filter (an out= call of a V2 script)
            assertEquals(List.of("751|750|Failed"), rows(null,
                    "SELECT ID, JobId, RecordState FROM JobRecordResultsV2 WHERE JobId = '750' AND RecordState = 'Failed' AND ColumnDelimiter = 'COMMA'"));
            // The output row has six columns and only Success is set, so the others come back as
            // null.
            assertEquals(List.of("null|null|null|null|true|null"), rows(null, "EXEC ConvertLead LeadId = '00Q1', LeadId = '00Q2', ConvertedStatus = 'Closed'"));
            // Both LeadId values arrive, numbered in the order given. SendNotificationEmail
            // defaults to FALSE, and the constraint is "insert,update,delete".
            assertEquals(List.of("00Q1,00Q2,FALSE,insert,update,delete"), seen);
            // The parenthesised argument form is checked for required inputs in the same way.
            assertEquals("The attribute ConvertedStatus is required by ConvertLead.", error(null, "EXEC ConvertLead(LeadId => '00Q1')"));
            // The read-only message names the procedure as salesforceConvertLead, in the spelling
            // it is registered under.
            assertEquals("The connection is read-only: salesforceConvertLead cannot insert records.",
                    error("Readonly=true", "EXEC ConvertLead LeadId = '00Q1', ConvertedStatus = 'Closed'"));
        } finally {
            ExecuteOperation.OPERATIONS.put("salesforceconvertlead", convertLead);
            ExecuteOperation.OPERATIONS.put("salesforcejobrecordresultsv2", results);
        }
        // The licence procedures run after the real operations are restored. A missing ProductKey
        // is refused by name, and a trial install ends with the unreachable-service message.
        assertEquals("The attribute ProductKey is required by SYS_ACTIVATELICENSE.", error(null, "EXEC SYS_ACTIVATELICENSE FileLocation = 'x'"));
        assertEquals("No licence can be installed: the licence service cannot be reached.",
                error(null, "EXEC SYS_InstallTrialLicense(Name => 'a', Email => 'a@b.c', FileLocation => 'x')"));
    }
}
