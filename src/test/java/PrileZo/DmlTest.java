/*
 * Checks the driver's data-changing statements, namely GETDELETED, INSERT, UPDATE, DELETE, UPSERT,
 * CREATE, ALTER and DROP TABLE, against the org object provided by StandInBase. The same object is
 * read and changed directly through standIn.org. The update helper opens a connection per
 * statement, message captures the error text of a failing query, and window builds a
 * SystemModstamp range relative to now. Cases change shared org state and undo it in finally or by
 * dropping the tables they create. Others leave added fields and records behind.
 */
package PrileZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import stubs.Org;

/** GETDELETED, INSERT, UPDATE, DELETE, UPSERT and the statements on tables through the driver (issue 7). */
class DmlTest extends StandInBase {

    /**
     * Opens a connection with the extra connection-string text, runs one statement and returns its
     * update count. Both connection and statement close on return or on failure.
     */
    static int update(String extra, String sql) throws SQLException {
        try (Connection c = connect(extra); Statement s = c.createStatement()) {
            return s.executeUpdate(sql);
        }
    }

    /**
     * Runs a query through SelectTest.rows that must throw, and returns the SQLException's
     * message.
     */
    static String message(String extra, String sql) {
        return assertThrows(SQLException.class, () -> SelectTest.rows(extra, sql)).getMessage();
    }

    /**
     * Day offsets are applied to the current UTC time. For example, window(-1, 1) spans from one
     * day back to one day ahead, with both bounds in ISO-8601 form.
     */
    static String window(int fromDays, int toDays) {
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        return "SystemModstamp > '" + now.plusDays(fromDays) + "' AND SystemModstamp < '" + now.plusDays(toDays) + "'";
    }

    @Test
    void getDeletedGivesTheRecordsDeletedInTheWindow() throws Exception {
        // One Account and one ContentDocument are deleted first; finally undeletes both so later
        // cases see them again.
        standIn.org.delete("001000000000004AAA", null);
        standIn.org.delete("069000000000001AAA", null);
        try {
            // the start, a year back, is raised to 28 days back (the stand-in keeps 30)
            List<String> rows = SelectTest.rows(null, "GETDELETED FROM Account WHERE " + window(-365, 1));
            // Only the Account deletion matches the Account query.
            assertEquals(1, rows.size());
            // Each row is the Id and the deletion timestamp.
            assertTrue(rows.get(0).matches("001000000000004AAA\\|20\\d\\d-\\d\\d-\\d\\dT.*"), rows.get(0));
            // a window that ends before the 28 days asks nothing
            assertEquals(List.of(), SelectTest.rows(null, "GETDELETED FROM Account WHERE " + window(-100, -50)));
            // ContentDocument is read with IsDeleted = true
            assertEquals(List.of("069000000000001AAA|null"), SelectTest.rows("ArchiveMode=true", "GETDELETED FROM ContentDocument WHERE " + window(-1, 1)));
            // The bounds joined by OR instead of AND break the required form.
            assertTrue(message(null, "GETDELETED FROM Account WHERE SystemModstamp > '2024-01-01' OR SystemModstamp < '2024-02-01'")
                    .contains("The GetDeleted query should be of the form"));
            // in test mode (HttpTestFile) a window without a start starts at the fixed test date, unclipped
            assertTrue(message("HttpTestFile=t.txt", "GETDELETED FROM Account WHERE SystemModstamp < '2022-02-01'").contains("earliestDateAvailable"));
            // A filter on a field other than SystemModstamp is refused the same way.
            assertTrue(message(null, "GETDELETED FROM Account WHERE Name > 'A'").contains("The GetDeleted query should be of the form"));
        } finally {
            standIn.org.undelete("001000000000004AAA");
            standIn.org.undelete("069000000000001AAA");
        }
    }

    @Test
    void insertUpdateAndDeleteWriteRecordsWithTheirParents() throws Exception {
        // a relationship column names the parent by one of its lookup fields
        Org.fields(standIn.org.object("Contact")).add(new HashMap<String, Object>(
                Map.of("name", "Partner__c", "type", "reference", "referenceTo", List.of("Account"), "relationshipName", "Partner__r")));
        // Dotted columns such as Account.AccountNumber__c and Owner.Email name the parent by a
        // field value, and the driver resolves them to Ids.
        assertEquals(1, update(null, "INSERT INTO Contact (FirstName, LastName, Email, Account.AccountNumber__c, Owner.Email, Partner__r.AccountNumber__c)"
                + " VALUES ('Road', 'Pronghorn', 'beep@acme.example', 'A-100', 'admin@example.com', 'A-200')"));
        // All three references come back as resolved Ids: AccountId, OwnerId and Partner__c.
        assertEquals(List.of("Road|001000000000001AAA|005000000000001AAA|001000000000002AAA"),
                SelectTest.rows(null, "SELECT FirstName, AccountId, OwnerId, Partner__c FROM Contact WHERE LastName = 'Pronghorn'"));
        // every field naming the same parent is sent (Name is no lookup field of Account), not only the last
        for (String parent : new String[] { "Account.", "Partner__r." }) {
            assertTrue(assertThrows(SQLException.class, () -> update(null, "INSERT INTO Contact (LastName, " + parent + "Name, " + parent
                    + "AccountNumber__c) VALUES ('Twokeys', 'Globex', 'A-100')")).getMessage().matches("(?i).*Name is not an External ID.*"));
        }
        // NULL clears Email, and the date string sets Birthdate.
        assertEquals(1, update(null, "UPDATE Contact SET Email = NULL, Birthdate = '1990-02-03' WHERE LastName = 'Pronghorn'"));
        assertEquals(List.of("null|1990-02-03"), SelectTest.rows(null, "SELECT Email, Birthdate FROM Contact WHERE LastName = 'Pronghorn'"));
        // No record matches, so the count is 0 rather than an error.
        assertEquals(0, update(null, "UPDATE Contact SET Email = 'x@y.example' WHERE LastName = 'Nobody'"));
        assertEquals(1, update(null, "DELETE FROM Contact WHERE LastName = 'Pronghorn'"));
        assertEquals(List.of(), SelectTest.rows(null, "SELECT Id FROM Contact WHERE LastName = 'Pronghorn'"));
        // a polymorphic reference with the parent's type and its external id field
        assertEquals(1, update(null, "INSERT INTO Event (Subject, StartDateTime, EndDateTime, WhatId, WhatIdType, WhatIdExternalFieldName)"
                + " VALUES ('Pronghorn talk', '2024-05-01T10:00:00Z', '2024-05-01T11:00:00Z', 'A-100', 'Account', 'AccountNumber__c')"));
        // WhatId holds the Id of the Account with AccountNumber__c 'A-100'.
        assertEquals(List.of("001000000000001AAA"), SelectTest.rows(null, "SELECT WhatId FROM Event WHERE Subject = 'Pronghorn talk'"));
        // a record Salesforce refuses
        assertTrue(assertThrows(SQLException.class, () -> update(null, "INSERT INTO Contact (FirstName) VALUES ('Nameless')"))
                .getMessage().startsWith("[REQUIRED_FIELD_MISSING]"));
    }

    @Test
    void upsertMatchesTheExternalIdColumn() throws Exception {
        // 'A-100' already belongs to an account, so the upsert updates that record and keeps its
        // Id.
        assertEquals(1, update(null, "UPSERT INTO Account (Name, AccountNumber__c, ExternalIdColumn) VALUES ('Acme Corp', 'A-100', 'AccountNumber__c')"));
        assertEquals(List.of("001000000000001AAA"), SelectTest.rows(null, "SELECT Id FROM Account WHERE Name = 'Acme Corp'"));
        // INSERT with ExternalIdColumn upserts too: a number no record holds makes a record
        assertEquals(1, update(null, "INSERT INTO Account (Name, AccountNumber__c, ExternalIdColumn) VALUES ('Newco', 'A-900', 'AccountNumber__c')"));
        assertEquals(List.of("Newco"), SelectTest.rows(null, "SELECT Name FROM Account WHERE AccountNumber__c = 'A-900'"));
    }

    @Test
    void createAlterAndDropTableThroughTheMetadataApi() throws Exception {
        // eleven columns: ten are made with the object, the eleventh by an ALTER TABLE of its own
        assertEquals(0, update(null, "CREATE TABLE Gadget (Label VARCHAR(40), Qty INT, Price DECIMAL(10,2), Active BOOLEAN, Due DATE,"
                + " Seen DATETIME, Notes VARCHAR(1000), A1 INT, A2 INT, A3 INT, Code VARCHAR(8) NOT NULL)"));
        // After creation the table is named by its "__c" name.
        assertEquals(0, update(null, "ALTER TABLE gadget__c ADD Color VARCHAR(20)"));
        // Created columns carry the "__c" suffix, while Name needs none.
        assertEquals(1, update(null, "INSERT INTO gadget__c (Name, Qty__c, Price__c, Code__c, Color__c) VALUES ('g1', 3, 9.5, 'X1', 'red')"));
        // The INT column reads back as 3.0.
        assertEquals(List.of("g1|3.0|9.5|X1|red"), SelectTest.rows(null, "SELECT Name, Qty__c, Price__c, Code__c, Color__c FROM gadget__c"));
        // VARCHAR(1000) becomes a long text area field.
        assertEquals("LongTextArea", Org.field(standIn.org.object("gadget__c"), "Notes__c").get("$type"));
        assertEquals(0, update(null, "DROP TABLE gadget__c"));
        assertNull(standIn.org.object("gadget__c"));
        // a column that cannot be made deletes the object again
        assertTrue(message(null, "CREATE TABLE Broken (A VARCHAR(10), B GEOMETRY)").contains("GEOMETRY"));
        assertNull(standIn.org.object("broken__c"));
    }

    @Test
    void alterTableAddsSeveralColumnsWithOrWithoutAdd() throws Exception {
        // Widget is created with one column, so the ALTER statements below add to it.
        update(null, "CREATE TABLE Widget (N INT)");
        // One ADD may list several columns separated by commas.
        assertEquals(0, update(null, "ALTER TABLE widget__c ADD A INT, B VARCHAR(10)"));
        // ADD and ADD COLUMN may be mixed in one statement.
        assertEquals(0, update(null, "ALTER TABLE widget__c ADD C INT, ADD COLUMN D VARCHAR(10)"));
        // the four fields exist: the object has no records yet
        assertEquals(List.of(), SelectTest.rows(null, "SELECT A__c, B__c, C__c, D__c FROM widget__c"));
        update(null, "DROP TABLE widget__c");
    }

    @Test
    void dropTableIsRefusedReadOnlyAndResetsTheSchemaCache() throws Exception {
        update(null, "CREATE TABLE Scratch (N INT)");
        // Readonly=true refuses DROP with this exact message.
        assertEquals("The provider does not allow the \"DROP\" operation.", assertThrows(SQLException.class,
                () -> update("Readonly=true", "DROP TABLE scratch__c")).getMessage());
        // With ResetSchemaCacheOnDDL, the ALTER's new Lead column does not show up in the
        // following query. The later DROP of scratch__c resets the cache, and the column count
        // rises by one. This also removes the table made above.
        try (Connection c = connect("ResetSchemaCacheOnDDL=true"); Statement s = c.createStatement()) {
            int columns = s.executeQuery("SELECT * FROM Lead").getMetaData().getColumnCount();
            s.executeUpdate("ALTER TABLE Lead ADD Rating2 INT");
            assertEquals(columns, s.executeQuery("SELECT * FROM Lead").getMetaData().getColumnCount());
            s.executeUpdate("DROP TABLE scratch__c");
            assertEquals(columns + 1, s.executeQuery("SELECT * FROM Lead").getMetaData().getColumnCount());
        }
    }

    @Test
    void readonlyRefusesTheStatementsThatChangeTheOrg() throws Exception {
        // A snapshot of the rows before the refused statements, compared at the end.
        List<String> accounts = SelectTest.rows(null, "SELECT Name, BillingCity FROM Account");
        for (String sql : List.of("INSERT INTO Account (Name) VALUES ('X')", "UPDATE Account SET BillingCity = 'X' WHERE Name = 'Acme'",
                "DELETE FROM Account WHERE Name = 'Umbrella'", "UPSERT INTO Account (Name, AccountNumber__c, ExternalIdColumn) VALUES ('X', 'A-100', 'AccountNumber__c')",
                "CREATE TABLE Thing (A INT)", "ALTER TABLE Account ADD Zed INT")) {
            // Every statement in the list must throw under Readonly=true.
            assertThrows(SQLException.class, () -> update("Readonly=true", sql), sql);
        }
        // Nothing changed: the same rows, no thing__c object and no Zed__c field on Account.
        assertEquals(accounts, SelectTest.rows("Readonly=true", "SELECT Name, BillingCity FROM Account"));
        assertNull(standIn.org.object("thing__c"));
        assertNull(Org.field(standIn.org.object("Account"), "Zed__c"));
    }

    @Test
    void readonlyOfTheConnectionStringOutlastsSetReadOnlyFalse() throws Exception {
        // setReadOnly(false) on the connection does not lift the Readonly=true given in the
        // connection string.
        try (Connection c = connect("Readonly=true"); Statement s = c.createStatement()) {
            c.setReadOnly(false);
            assertEquals("The provider does not allow the \"DROP\" operation.",
                    assertThrows(SQLException.class, () -> s.executeUpdate("DROP TABLE nothing__c")).getMessage());
        }
    }

    @Test
    void stripCustomSuffixFindsAndNamesCustomObjectsAndFieldsWithoutIt() throws Exception {
        // With this setting, statements use "Widget" and "Color" while the object and field get
        // the "__c" suffix.
        String strip = "StripCustomSuffix=true";
        assertEquals(0, update(strip, "CREATE TABLE Widget (Color VARCHAR(20))"));
        assertEquals(1, update(strip, "INSERT INTO Widget (Name, Color) VALUES ('w1', 'red')"));
        assertEquals(List.of("w1|red"), SelectTest.rows(strip, "SELECT Name, Color FROM Widget WHERE Color = 'red'"));
        // System tables report the names without the suffix as well.
        assertEquals(List.of("widget"), SelectTest.rows(strip, "SELECT TableName FROM sys_tables WHERE TableName LIKE 'widget%'"));
        assertEquals(List.of("Color"), SelectTest.rows(strip, "SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'Widget' AND ColumnName LIKE 'Col%'"));
        // Drops the object so later cases that create Widget start fresh.
        assertEquals(0, update(strip, "DROP TABLE Widget"));
    }
}
