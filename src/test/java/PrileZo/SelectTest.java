/*
 * Runs SQL through DriverManager connections to the org that StandInBase starts for the class, and
 * compares the results as text rows. rows() joins the columns of each row with '|', so most checks
 * are one list comparison. Every test in the class shares the org, so the tests that delete a
 * record or change CloseDate undo it in finally blocks, and the insert test deletes the row it
 * adds. Two helpers bypass the driver's SELECT path to call SqlParser and WhereClauseBuilder
 * directly and read the SOQL they write.
 */
package PrileZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** SELECT through the driver against the stand-in (issue 3). */
class SelectTest extends StandInBase {

    /** The rows of the query as text, each row's columns joined by '|'. */
    static List<String> rows(String extra, String sql) throws SQLException {
        // Every column is read with getString, so values are compared in the driver's text form. A
        // SQL null is appended as the text null. The column count is read from the metadata for
        // each column.
        try (Connection c = connect(extra); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            List<String> rows = new ArrayList<String>();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.append(i > 1 ? "|" : "").append(rs.getString(i));
                rows.add(row.toString());
            }
            return rows;
        }
    }

    @Test
    void selectPushesWhereOrderAndLimitAndReadsFurtherPages() throws Exception {
        // With PageSize=1 the two rows come from separate pages. The pushed WHERE, ORDER BY and
        // LIMIT decide which rows come back, and Owner.Name is read through the relationship.
        assertEquals(List.of("Stark Retail|Ada Admin|EU", "Acme|Ada Admin|EU;US"), rows("PageSize=1",
                "SELECT a.Name, Owner.Name, Regions__c FROM Account a WHERE (Industry IN ('Energy', 'Retail') OR Type = 'Prospect')"
                + " AND NOT (Name = 'Globex') AND CreatedDate >= '2024-01-01' AND Regions__c = 'EU' ORDER BY Name DESC LIMIT 2"));
        // a top-level IN list, and NOT over an AND group
        assertEquals(List.of("Globex", "Umbrella"),
                rows(null, "SELECT Name FROM Account WHERE Id IN ('001000000000002AAA', '001000000000004AAA') ORDER BY Name"));
        // ORDER BY 1 sorts by the first selected column.
        assertEquals(List.of("Initech", "Stark Retail", "Umbrella"),
                rows(null, "SELECT Name FROM Account WHERE NOT (Industry = 'Energy' AND Type = 'Customer') ORDER BY 1"));
        // FilterScope = 'Mine' is sent as USING SCOPE: the accounts of the user logged in
        assertEquals(List.of("Acme", "Initech", "Stark Retail"), rows(null, "SELECT Name FROM Account WHERE FilterScope = 'Mine' ORDER BY Name"));
        // ArchiveMode reads deleted records too
        standIn.org.delete("003000000000005AAA", null);
        try {
            // Without ArchiveMode the deleted contact is not returned, even though the query asks
            // for IsDeleted = true.
            assertEquals(List.of(), rows(null, "SELECT LastName FROM Contact WHERE IsDeleted = true"));
            assertEquals(List.of("Valentine"), rows("ArchiveMode=true", "SELECT LastName FROM Contact WHERE IsDeleted = true"));
        } finally {
            standIn.org.undelete("003000000000005AAA");
        }
    }

    @Test
    void whatSoqlCannotHoldIsFilteredByTheDriver() throws Exception {
        // Description is never sent to SOQL: the OR is filtered by the driver, and so is LIMIT
        assertEquals(List.of("Acme", "Stark Retail"),
                rows(null, "SELECT Name FROM Account WHERE Description LIKE '%s' OR Name = 'Acme' ORDER BY Name LIMIT 5"));
        // The OR group is checked by the driver and BillingCity narrows the rows. OFFSET 1 then
        // drops the first of the two remaining names in name order.
        assertEquals(List.of("Stark Retail"),
                rows(null, "SELECT Name FROM Account WHERE (Description LIKE '%s' OR Name = 'Acme') AND BillingCity = 'Berlin' ORDER BY Name OFFSET 1"));
        // IS NULL on the column kept out of SOQL is also answered by the driver.
        assertEquals(List.of("Globex", "Umbrella"), rows(null, "SELECT Name FROM Account WHERE Description IS NULL ORDER BY Name"));
        // a comparison with NULL is left to the driver whole (no half-written SOQL), and matches nothing
        assertEquals(List.of(), rows(null, "SELECT Name FROM Account WHERE Industry = 'Energy' AND BillingCity != NULL"));
    }

    /** The SOQL the builder writes for NOT over the query's WHERE (the parser pushes a NOT it reads down itself). */
    static String negatedWhere(SalesforceConnection sf, String sql) throws Exception {
        SelectQuery q = (SelectQuery) SqlParser.parse(sql, new ExecutionContext(sf), null);
        StringBuilder soql = new StringBuilder();
        // The WHERE is wrapped in a NotCriteria before it reaches the builder, so the builder's
        // own negation is what gets written into soql.
        new WhereClauseBuilder(new ReplicationEndpoint(sf), q, new ArrayList<Object>(), null, new FieldResolver(q), new AggregateFormulaBuilder(), true, false)
                .appendCriteria(new NotCriteria(q.getWhere()), soql, false);
        return soql.toString();
    }

    @Test
    void whereBuilderNegatesComparisonsAndGroupsUnderNotAndJoinsTablesByAnd() throws Exception {
        try (Connection c = connect(null)) {
            SalesforceConnection sf = c.unwrap(JdbcConnection.class).getSalesforceConnection();
            // Negation flips each comparison (= to !=, < to >=). Over AND and OR it applies De
            // Morgan's laws, and each term stays in its own parentheses.
            assertEquals("(Name != 'Acme')", negatedWhere(sf, "SELECT Name FROM Account WHERE Name = 'Acme'"));
            assertEquals("(AnnualRevenue >= 5)", negatedWhere(sf, "SELECT Name FROM Account WHERE AnnualRevenue < 5"));
            assertEquals("((Name != 'Acme') OR (Industry != 'Energy'))", negatedWhere(sf, "SELECT Name FROM Account WHERE Name = 'Acme' AND Industry = 'Energy'"));
            assertEquals("((Name = 'Acme') AND (Industry = 'Energy'))", negatedWhere(sf, "SELECT Name FROM Account WHERE Name != 'Acme' OR Industry != 'Energy'"));
            // the criteria of two tables joined by a lookup, each written on its own
            SelectQuery q = (SelectQuery) SqlParser.parse("SELECT Contact.LastName FROM Contact JOIN Account ON Contact.AccountId = Account.Id"
                    + " WHERE Contact.LastName = 'x' AND Account.Name = 'y'", new ExecutionContext(sf), null);
            // Given the join's lookups, buildQuery writes the Contact criteria first and then an
            // AND with a group for the Account side. Only the start of that text is checked.
            String where = new WhereClauseBuilder(new ReplicationEndpoint(sf), q, new ArrayList<Object>(), FromClause.lookups(q, sf), new FieldResolver(q),
                    new AggregateFormulaBuilder(), true, false).buildQuery();
            assertTrue(where.startsWith("((LastName = 'x')) AND (("), where);
        }
    }

    @Test
    void passthroughSendsTheSoqlAsTyped() throws Exception {
        // With QueryPassthrough the SOQL-only syntax (USING SCOPE, INCLUDES) is sent as typed. The
        // result columns keep SOQL's names, such as Owner.Name.
        try (Connection c = connect("QueryPassthrough=true"); Statement s = c.createStatement()) {
            ResultSet rs = s.executeQuery("SELECT Name, Owner.Name FROM Account USING SCOPE Mine WHERE Regions__c INCLUDES ('US') ORDER BY Name");
            assertEquals("Owner.Name", rs.getMetaData().getColumnLabel(2));
            assertTrue(rs.next());
            assertEquals("Acme", rs.getString("Name"));
            assertEquals("Ada Admin", rs.getString("Owner.Name"));
            assertTrue(rs.next());
            assertEquals("Initech", rs.getString(1));
            assertFalse(rs.next());
            // COUNT() with no alias gives one row whose column is named COUNT.
            rs = s.executeQuery("SELECT COUNT() FROM Contact");
            assertTrue(rs.next());
            assertEquals(5, rs.getInt("COUNT"));
        }
        // the SOQL pseudo-column gives the rest of the SOQL
        assertEquals(List.of("Acme", "Stark Retail"),
                rows(null, "SELECT Name FROM Account WHERE SOQL = 'WHERE BillingCity = ''Berlin'' ORDER BY Name'"));
    }

    @Test
    void columnsAreNamedAndTypedByTheDescribe() throws Exception {
        try (Connection c = connect(null); Statement s = c.createStatement()) {
            // The alias n becomes the label while the column name stays Name. Each SQL type
            // follows the field's type in the describe.
            ResultSetMetaData md = s.executeQuery("SELECT Id, Name AS n, AnnualRevenue, NumberOfEmployees, IsDeleted, CreatedDate, Owner.Name"
                    + " FROM Account LIMIT 1").getMetaData();
            assertEquals("n", md.getColumnLabel(2));
            assertEquals("Name", md.getColumnName(2));
            int[] types = { Types.VARCHAR, Types.VARCHAR, Types.DOUBLE, Types.INTEGER, Types.BOOLEAN, Types.TIMESTAMP, Types.VARCHAR };
            for (int i = 0; i < types.length; i++) assertEquals(types[i], md.getColumnType(i + 1), md.getColumnLabel(i + 1));
            // The table of Owner.Name is the related object, User.
            assertEquals("User", md.getTableName(7));
            ResultSet rs = s.executeQuery("SELECT * FROM Contact WHERE LastName = 'Coyote'");
            assertEquals(Types.DATE, rs.getMetaData().getColumnType(rs.findColumn("Birthdate")));
            assertTrue(rs.next());
            assertEquals(LocalDate.of(1980, 4, 1), rs.getDate("Birthdate").toLocalDate());
        }
        // NEXT_N_YEARS:2 is the range from 1 January of next year for two years
        int year = LocalDate.now().getYear();
        String[] ids = { "006000000000001AAA", "006000000000002AAA", "006000000000003AAA" };
        String[] dates = { (year + 1) + "-01-01", (year + 2) + "-12-31", (year + 3) + "-01-01" };
        List<Object> old = new ArrayList<Object>();
        for (int i = 0; i < ids.length; i++) old.add(standIn.org.record(ids[i]).put("CloseDate", dates[i]));
        try {
            assertEquals(List.of("Anvils 2024", "Rockets"), rows(null, "SELECT Name FROM Opportunity WHERE CloseDate = NEXT_N_YEARS:2 ORDER BY Name"));
        } finally {
            for (int i = 0; i < ids.length; i++) standIn.org.record(ids[i]).put("CloseDate", old.get(i));
        }
    }

    @Test
    void useDisplayNamesFindsAFieldByItsLabel() throws Exception {
        // Employees is a label, not an API name. Only with UseDisplayNames does the driver resolve
        // it to a field.
        assertEquals(List.of("Acme|250", "Initech|120", "Umbrella|900"),
                rows("UseDisplayNames=true", "SELECT Name, Employees FROM Account WHERE Employees > 100"));
    }

    @Test
    void allDayEventDatesAreCutToTheDay() throws Exception {
        // The all-day event's StartDateTime is given as a date only, while the other events keep
        // their full UTC timestamp.
        assertEquals(List.of("Kick-off|2024-03-04T09:00:00.000Z", "Trade fair|2024-04-10", "Review|2024-05-20T13:00:00.000Z"),
                rows(null, "SELECT Subject, StartDateTime FROM Event ORDER BY StartDateTime"));
    }

    @Test
    void faultsBecomeTheDriversErrors() throws Exception {
        // The object demands filters on certain columns. The SQLException wraps a
        // RequiredFilterException that names those columns.
        SQLException e = assertThrows(SQLException.class, () -> rows(null, "SELECT Id FROM LoginArchive__b"));
        assertInstanceOf(RequiredFilterException.class, e.getCause());
        assertEquals("The query must filter on the column(s): UserId__c, LoginTime__c.", e.getCause().getMessage());
        // Even with ExposeNonQueryable, a SELECT on an object that cannot be queried fails.
        e = assertThrows(SQLException.class, () -> rows("ExposeNonQueryable=true", "SELECT Id FROM AuditLogStream"));
        assertTrue(e.getMessage().endsWith("is not queryable."), e.getMessage());
        // A WHERE with nothing after it fails while the statement is parsed.
        e = assertThrows(SQLException.class, () -> rows(null, "SELECT Name FROM Account WHERE"));
        assertTrue(e.getMessage().startsWith("A name is expected at the end of the statement."), e.getMessage());
    }

    /** The rows of a prepared statement's result, as rows() gives them. */
    static List<String> rows(PreparedStatement p) throws SQLException {
        // Only the first column of each row is read.
        List<String> rows = new ArrayList<String>();
        try (ResultSet rs = p.executeQuery()) {
            while (rs.next()) rows.add(rs.getString(1));
        }
        return rows;
    }

    @Test
    void preparedStatementRunsAgainWithNewValuesOfTheirTypes() throws Exception {
        // The same PreparedStatement runs twice. Setting parameter 1 again replaces the earlier
        // value before the second run.
        try (Connection c = connect(null); PreparedStatement p = c.prepareStatement("SELECT Name FROM Account WHERE BillingCity = ? ORDER BY Name")) {
            p.setString(1, "Berlin");
            assertEquals(List.of("Acme", "Stark Retail"), rows(p));
            p.setString(1, "Springfield");
            assertEquals(List.of("Globex"), rows(p));
            PreparedStatement insert = c.prepareStatement("INSERT INTO Account (Name, BillingCity, NumberOfEmployees, AnnualRevenue) VALUES (?, ?, ?, ?)");
            // The apostrophe in the name checks that a bound string is quoted properly, both in
            // the insert and in the later filters.
            insert.setString(1, "O'Brien Ltd");
            insert.setString(2, "Cork");
            insert.setInt(3, 12);
            insert.setDouble(4, 12345.5);
            assertEquals(1, insert.executeUpdate());
            // A BigDecimal and a Timestamp are bound alongside a string. The row just inserted
            // must have a CreatedDate later than the bound instant to be found.
            PreparedStatement found = c.prepareStatement("SELECT Name FROM Account WHERE Name = ? AND NumberOfEmployees < ? AND CreatedDate > ?");
            found.setString(1, "O'Brien Ltd");
            found.setBigDecimal(2, new java.math.BigDecimal("13"));
            found.setTimestamp(3, java.sql.Timestamp.from(java.time.Instant.parse("2024-04-01T00:00:00Z")));
            assertEquals(List.of("O'Brien Ltd"), rows(found));
            // The inserted row is removed so the shared org is left as it was. executeUpdate
            // reports one row.
            PreparedStatement delete = c.prepareStatement("DELETE FROM Account WHERE Name = ?");
            delete.setString(1, "O'Brien Ltd");
            assertEquals(1, delete.executeUpdate());
        }
    }

    @Test
    void aMarkWithoutAValueNamesItsPosition() throws Exception {
        // Only parameter 1 is set, so running the statement fails and the message names the first
        // position left without a value.
        try (Connection c = connect(null); PreparedStatement p = c.prepareStatement("SELECT Name FROM Account WHERE BillingCity = ? AND Name = ?")) {
            p.setString(1, "Berlin");
            SQLException e = assertThrows(SQLException.class, p::executeQuery);
            assertTrue(e.getMessage().startsWith("No value is set for parameter 2."), e.getMessage());
        }
    }
}
