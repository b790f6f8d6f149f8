/*
 * Runs SQL through the driver against the server's accounts, contacts, users and opportunities and
 * checks the rows, each given as its columns joined by bars with null for a missing value. Where
 * the split between SOQL and the driver's own evaluation matters, soql reads back the queries the
 * driver logged. The cases cover every join kind, lookups sent as relationship paths, subqueries
 * in WHERE and FROM, expressions, LIMIT and OFFSET applied after joining, and two ways
 * PushdownQuery opens a table's cursor.
 */
package PrileZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** Joins, subqueries and client-side evaluation by the engine, through the driver (issue 4). */
class EngineTest extends StandInBase {
    static List<String> rows(String sql) throws SQLException {
        return SelectTest.rows(null, sql);
    }

    /** The SOQL the driver sent for the query, from its log. */
    static List<String> soql(String sql) throws Exception {
        // Verbosity=2 makes the driver write each query it sends as a log line holding "query: ";
        // the 7 skipped characters are that marker, and the log is deleted even when the query
        // fails.
        Path log = Files.createTempFile("engine", ".log");
        try {
            SelectTest.rows("Logfile=" + log + ";Verbosity=2", sql);
            return Files.readAllLines(log).stream().filter(l -> l.contains("query: ")).map(l -> l.substring(l.indexOf("query: ") + 7))
                    .collect(Collectors.toList());
        } finally {
            Files.delete(log);
        }
    }

    @Test
    void joinsOfEveryKindAreJoinedByTheEngine() throws Exception {
        // ORDER BY 1, 2 fixes the row order so whole lists can be compared.
        String join = "SELECT a.Name, c.LastName FROM Account a %s JOIN Contact c ON c.AccountId = a.Id ORDER BY 1, 2";
        assertEquals(List.of("Acme|Coyote", "Acme|Runner", "Globex|Simpson", "Initech|Gibbons"), rows(String.format(join, "INNER")));
        // LEFT adds the two accounts without contacts, with null for the last name.
        assertEquals(List.of("Acme|Coyote", "Acme|Runner", "Globex|Simpson", "Initech|Gibbons", "Stark Retail|null", "Umbrella|null"),
                rows(String.format(join, "LEFT")));
        // RIGHT adds the contact without an account, and its null name sorts first.
        assertEquals(List.of("null|Valentine", "Acme|Coyote", "Acme|Runner", "Globex|Simpson", "Initech|Gibbons"), rows(String.format(join, "RIGHT")));
        // 4 matched pairs, 2 unmatched accounts and 1 unmatched contact give 7 rows.
        assertEquals(7, rows(String.format(join, "FULL OUTER")).size());
        // the keys of the contacts read are pushed into the accounts' query; a NULL key is left out
        assertTrue(soql(String.format(join, "")).contains("SELECT Name, Id FROM Account WHERE (Id IN ('001000000000003AAA','001000000000002AAA','001000000000001AAA'))"));
        // a self join, with a condition the ON holds besides its key
        assertEquals(List.of("Acme|Initech", "Acme|Stark Retail", "Globex|Umbrella"),
                rows("SELECT a.Name, b.Name FROM Account a JOIN Account b ON a.OwnerId = b.OwnerId AND a.Id <> b.Id WHERE a.Industry = 'Energy' ORDER BY 1, 2"));
    }

    @Test
    void lookupJoinsGoToSoqlAsRelationships() throws Exception {
        String sql = "SELECT c.LastName, a.Name, u.Name FROM Contact c JOIN Account a ON c.AccountId = a.Id JOIN User u ON a.OwnerId = u.Id"
                + " WHERE a.Industry = 'Energy' ORDER BY c.LastName";
        assertEquals(List.of("Coyote|Acme|Ada Admin", "Runner|Acme|Ada Admin", "Simpson|Globex|Ray Rep"), rows(sql));
        // The whole three-table join becomes one SOQL query on Contact; the != NULL tests drop
        // contacts lacking an account or an owner, as the inner joins require.
        assertEquals(List.of("SELECT LastName, Account.Name, Account.Owner.Name, Account.Industry FROM Contact WHERE (Account.Industry = 'Energy')"
                + " AND Account.Id != NULL AND Account.Owner.Id != NULL"), soql(sql));
        // LEFT keeps the contact without an account
        assertEquals(List.of("Coyote|Acme", "Gibbons|Initech", "Runner|Acme", "Simpson|Globex", "Valentine|null"),
                rows("SELECT c.LastName, a.Name FROM Contact c LEFT JOIN Account a ON c.AccountId = a.Id ORDER BY 1"));
    }

    @Test
    void subqueriesInWhereAndFrom() throws Exception {
        // an IN subquery SOQL cannot take (under OR) is run by the driver
        assertEquals(List.of("Acme", "Globex", "Initech", "Umbrella"),
                rows("SELECT Name FROM Account WHERE Id IN (SELECT AccountId FROM Contact) OR Name = 'Umbrella' ORDER BY Name"));
        // "x IN (SELECT x FROM the same table)" holds for every row whose x is not NULL: it is sent as that
        assertEquals(List.of("SELECT Name FROM Account WHERE ((Id != null ) AND (Industry = 'Banking'))"),
                soql("SELECT Name FROM Account WHERE Id IN (SELECT Id FROM Account) AND Industry = 'Banking'"));
        // The same rule on a non-key column: Umbrella, returned by the first query of this test,
        // does not come back.
        assertEquals(List.of("Acme", "Globex", "Initech", "Stark Retail"),
                rows("SELECT Name FROM Account WHERE AnnualRevenue IN (SELECT AnnualRevenue FROM Account) ORDER BY Name"));
        // A derived table in FROM, filtered again outside.
        assertEquals(List.of("Acme|Energy"),
                rows("SELECT * FROM (SELECT Name, Industry FROM Account WHERE AnnualRevenue > 1000000) t WHERE t.Industry = 'Energy'"));
        // A join to a derived table whose own WHERE uses LIKE.
        assertEquals(List.of("Acme|Runner", "Globex|Simpson"),
                rows("SELECT a.Name, t.LastName FROM Account a JOIN (SELECT LastName, AccountId FROM Contact WHERE Email LIKE '%o%') t ON t.AccountId = a.Id ORDER BY 1"));
    }

    @Test
    void expressionsAndConditionsTheDriverEvaluates() throws Exception {
        try (Connection c = connect(null); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT Name, Amount * 2 AS Twice, 'x' || Name FROM Opportunity WHERE Amount > 10 * 1000 ORDER BY Twice DESC")) {
            // Multiplying Amount gives a DOUBLE column.
            assertEquals(Types.DOUBLE, rs.getMetaData().getColumnType(2));
            assertTrue(rs.next());
            assertEquals("Anvils 2024", rs.getString(1));
            // 240000 is twice the 120000 Amount of the top row, as rows are ordered by Twice
            // descending.
            assertEquals(240000, rs.getInt("Twice"));
            assertEquals("xAnvils 2024", rs.getString(3));
            // Closing early lets isClosed be checked; the try-with-resources then closes it again.
            rs.close();
            assertTrue(rs.isClosed());
        }
        // The odd sum 90001 means Rockets' Amount is 45000.5.
        assertEquals(List.of("Rockets|90001"), rows("SELECT Name, Amount + Amount FROM Opportunity WHERE Name = 'Rockets'"));
        // a condition over columns of two tables
        assertEquals(List.of("Globex|Homer Simpson"),
                rows("SELECT a.Name, c.Name FROM Account a JOIN Contact c ON c.AccountId = a.Id WHERE a.AnnualRevenue < 1000000 OR c.FirstName = a.Name"));
        // 1 = 1 always holds: the rest of the WHERE goes to SOQL whole, with its LIMIT
        assertEquals(List.of("SELECT Name FROM Account WHERE (Name = 'Acme') LIMIT 1"), soql("SELECT Name FROM Account WHERE 1 = 1 AND Name = 'Acme' LIMIT 1"));
    }

    @Test
    void limitAndOffsetAreTheEnginesWindow() throws Exception {
        // The four inner-join rows are sorted first; OFFSET 1 skips Acme|Coyote and LIMIT 2 keeps
        // the next two.
        assertEquals(List.of("Acme|Runner", "Globex|Simpson"),
                rows("SELECT a.Name, c.LastName FROM Account a JOIN Contact c ON c.AccountId = a.Id ORDER BY 1, 2 LIMIT 2 OFFSET 1"));
        // Of the six LEFT rows, OFFSET 4 leaves the last two.
        assertEquals(List.of("Stark Retail|null", "Umbrella|null"),
                rows("SELECT a.Name, c.LastName FROM Account a LEFT JOIN Contact c ON c.AccountId = a.Id ORDER BY 1 OFFSET 4"));
        // the distinct values are Energy, Banking and Retail
        assertEquals(List.of("Banking"), rows("SELECT DISTINCT Industry FROM Account LIMIT 1 OFFSET 1"));
        // LIMIT 0 gives the columns only: no query is sent
        try (Connection c = connect(null); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT a.Name, c.Birthdate FROM Account a JOIN Contact c ON c.AccountId = a.Id LIMIT 0")) {
            // The column types still come from metadata, so Birthdate is a DATE.
            assertEquals(Types.DATE, rs.getMetaData().getColumnType(2));
            assertEquals(false, rs.next());
        }
        // The log holds no query at all.
        assertEquals(List.of(), soql("SELECT a.Name FROM Account a JOIN Contact c ON c.AccountId = a.Id LIMIT 0"));
    }

    /** A table's cursor as its PushdownQuery opens it: a pivot over a subquery, a table with a vertical restriction. */
    @Test
    void pushdownOpensPivotsAndVerticalSlices() throws Exception {
        try (Connection c = connect(null)) {
            DatabaseConnection db = new DatabaseConnection(c.unwrap(JdbcConnection.class).getSalesforceConnection());
            SelectQuery q = (SelectQuery) SqlParser.parse("SELECT Name FROM (SELECT Name, Industry FROM Account) t", null, null);
            TableInfo t = q.getTable();
            // The same table, now carrying a PIVOT on Account.
            TableInfo pivot = new TableInfo(t.getCatalog(), t.getSchema(), t.getTableName(), t.getAlias(), null, null, t.getSubquery(), null, null,
                    new Pivot(OperationType.PIVOT, "Account"));
            List<QueryCursor> schemaOnly = new ArrayList<QueryCursor>();
            // The subclass records each cursor opened with a row limit of 2, as the one that reads
            // the pivot's columns is.
            PushdownQuery p = new PushdownQuery(db, new ExecutionContext(db), t, JoinType.NONE, new JoinOptions()) {
                @Override
                protected QueryCursor openCursor(SourceContext context, TableInfo info, Column[] top, Row lastRow, int rowLimit) throws Exception {
                    QueryCursor cursor = super.openCursor(context, info, top, lastRow, rowLimit);
                    if (rowLimit == 2) schemaOnly.add(cursor);
                    return cursor;
                }
            };
            // Opened with a row limit of 0, the pivot's own cursor stays open.
            assertTrue(p.openCursor(new SourceContext(db, q, null), pivot, null, null, 0).isOpen());
            // the query that gave the pivot its columns is closed
            assertEquals(1, schemaOnly.size());
            assertFalse(schemaOnly.get(0).isOpen());

            q = (SelectQuery) SqlParser.parse("SELECT Name FROM Account", null, null);
            QueryCursor sliced = new ResultCursor(db, null, null, null, q, 0);
            // The restriction is vertical for every table, and open hands back the cursor built
            // above.
            Restrictions vertical = new Restrictions() {
                @Override
                public Object getRestriction(TableInfo table) {
                    return new AccessRestriction(AccessRestriction.RestrictionType.Vertical, 5);
                }

                @Override
                public QueryCursor open(QueryRequest request, int rowLimit, ExecutionContext context, ConnectionSettings settings) {
                    return sliced;
                }
            };
            // a state without a current request
            SourceContext noRequest = new SourceContext(db, q, null) {
                @Override
                public ReportContext getState() {
                    return new ReportContext(db, null, vertical);
                }
            };
            p = new PushdownQuery(db, new ExecutionContext(db), q.getTable(), JoinType.NONE, new JoinOptions());
            // The cursor the restrictions open is returned unchanged.
            assertSame(sliced, p.openCursor(noRequest, q.getTable(), null, null, 0));
        }
    }

    @Test
    void errorsOfTheEngine() throws Exception {
        // ORDER BY 2 names a position past the one selected column.
        assertThrows(SQLException.class, () -> rows("SELECT a.Name FROM Account a JOIN Contact c ON c.AccountId = a.Id ORDER BY 2"));
        SQLException e = assertThrows(SQLException.class, () -> rows("SELECT a.Nope FROM Account a JOIN Contact c ON c.AccountId = a.Id"));
        // The message names the unknown column.
        assertTrue(e.getMessage().contains("Nope"), e.getMessage());
    }
}
