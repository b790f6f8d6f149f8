/*
 * Runs SQL through the driver against the base class's accounts and contacts. Each result row is
 * rendered as values joined by '|' and compared with the expected list. Some tests also check the
 * query text sent to the server through EngineTest.soql. One drives the engine's pushdown query
 * directly and fetches twice, and one reads a window function's alias from the result metadata.
 */
package PrileZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Aggregates and window functions evaluated by the engine, through the driver (issue 5). */
class AggregateTest extends StandInBase {
    static List<String> rows(String sql) throws SQLException {
        // Null extra connection properties give the default connection, unlike the
        // ServerSideAggregation=false one used below.
        return SelectTest.rows(null, sql);
    }

    /**
     * Energy's two revenues average 2900000, and each lies 2100000 from that mean. So VAR is 2 ×
     * 2100000² / 1 = 8820000000000, VARP is half that, and STDEVP is 2100000. Banking's single
     * value gives null sample statistics and 0 for the population ones.
     */
    @Test
    void groupByAggregatesSoqlHasNot() throws Exception {
        // Banking: 1200000 and NULL; Energy: 5000000 and 800000; Retail: 3000000
        assertEquals(List.of("Banking|2|1|1200000|1200000|1200000|null|0|null|0", "Energy|2|2|800000|5000000|2900000|8820000000000|4410000000000|2969848.4809834994|2100000",
                "Retail|1|1|3000000|3000000|3000000|null|0|null|0"),
                rows("SELECT Industry, COUNT(*), COUNT(AnnualRevenue), MIN(AnnualRevenue), MAX(AnnualRevenue), AVG(AnnualRevenue),"
                        + " VAR(AnnualRevenue), VARP(AnnualRevenue), STDEV(AnnualRevenue), STDEVP(AnnualRevenue) FROM Account GROUP BY Industry ORDER BY 1"));
        assertEquals(List.of("5|5|120|Acme/Globex/Initech/Umbrella/Stark Retail"),
                rows("SELECT COUNT_BIG(*), SUM(1), MEDIAN(NumberOfEmployees), STRING_AGG(Name, '/') FROM Account"));
        // With no matching row and no GROUP BY, one row still comes back, with COUNT 0 and MAX
        // null.
        assertEquals(List.of("0|null"), rows("SELECT COUNT(*), MAX(Name) FROM Account WHERE Name = 'nobody'"));
        // HAVING drops Retail's single row, and the other groups sort by their largest revenue:
        // Energy's 5000000 before Banking's 1200000.
        assertEquals(List.of("Energy|2", "Banking|2"),
                rows("SELECT Industry, COUNT(*) AS n FROM Account GROUP BY Industry HAVING COUNT(*) > 1 AND MIN(NumberOfEmployees) < 200 ORDER BY MAX(AnnualRevenue) DESC"));
        assertEquals(List.of("Customer", "Prospect"), rows("SELECT DISTINCT Type FROM Account ORDER BY 1"));
        // COUNT(c.Id) skips the nulls that the LEFT JOIN puts in for accounts without contacts, so
        // Retail stays at 0.
        assertEquals(List.of("Energy|3", "Banking|1", "Retail|0"),
                rows("SELECT a.Industry, COUNT(c.Id) FROM Account a LEFT JOIN Contact c ON c.AccountId = a.Id GROUP BY a.Industry ORDER BY 2 DESC"));
        SQLException e = assertThrows(SQLException.class, () -> rows("SELECT SUM(*) FROM Account"));
        assertTrue(e.getMessage().contains("cannot contain '*'"), e.getMessage());
    }

    @Test
    void aggregatesSoqlHasGoToSoql() throws Exception {
        // The whole query goes to the server unchanged. The server's MAX comes back as a decimal
        // and prints with .0, while ServerSideAggregation=false has the engine compute it and keep
        // the integer.
        String sql = "SELECT Industry, COUNT(Id), MAX(AnnualRevenue) FROM Account GROUP BY Industry HAVING COUNT(Id) > 1 ORDER BY Industry";
        assertEquals(List.of("SELECT Industry, COUNT(Id), MAX(AnnualRevenue) FROM Account GROUP BY Industry HAVING COUNT(Id) > 1 ORDER BY Industry"),
                EngineTest.soql(sql));
        assertEquals(List.of("Banking|2|1200000.0", "Energy|2|5000000.0"), rows(sql));
        assertEquals(List.of("Banking|2|1200000", "Energy|2|5000000"), SelectTest.rows("ServerSideAggregation=false", sql));
    }

    @Test
    void groupedRelationshipFieldInSoqlKeepsItsValues() throws Exception {
        // SOQL names the grouped Account.Name of its result Name
        String sql = "SELECT Account.Name, COUNT(Id) n FROM Opportunity GROUP BY Account.Name ORDER BY Account.Name";
        // The alias n is left out of the server query.
        assertEquals(List.of("SELECT Account.Name, COUNT(Id) FROM Opportunity GROUP BY Account.Name ORDER BY Account.Name"), EngineTest.soql(sql));
        assertEquals(List.of("Acme|2", "Globex|1", "Initech|1", "Umbrella|1"), rows(sql));
    }

    @Test
    void windowFunctions() throws Exception {
        // PERCENT_RANK is (rank - 1) / (5 - 1) by descending employees, giving 0, 0.25, 0.5, 0.75
        // and 1. NTILE(2) splits the five rows 3 and 2, with the two Prospect rows first under
        // Type DESC. Equal Types share RANK 1, while ROW_NUMBER keeps counting by Name.
        assertEquals(List.of("Initech|Prospect|1|1|1|1|0.5", "Umbrella|Prospect|1|1|2|1|0", "Acme|Customer|1|1|1|1|0.25",
                "Globex|Customer|1|1|2|2|1", "Stark Retail|Customer|1|1|1|2|0.75"),
                rows("SELECT Name, Type, RANK() OVER (PARTITION BY Industry ORDER BY Type), DENSE_RANK() OVER (PARTITION BY Industry ORDER BY Type),"
                        + " ROW_NUMBER() OVER (PARTITION BY Industry ORDER BY Name), NTILE(2) OVER (ORDER BY Type DESC, Name),"
                        + " PERCENT_RANK() OVER (ORDER BY NumberOfEmployees DESC) FROM Account ORDER BY Industry, Name"));
        // With ORDER BY, the window runs from the first row to the current one. The sum grows
        // 5000000, 5800000, 7000000, 10000000 and stays there for Umbrella's null revenue, and
        // VARP of the first two values is 4410000000000.
        assertEquals(List.of("Acme|1|5000000|0|5", "Globex|1|5800000|4410000000000|5", "Initech|4|7000000|3582222222222.2227|5",
                "Stark Retail|1|10000000|2770000000000.0005|5", "Umbrella|4|10000000|2770000000000.0005|5"),
                rows("SELECT Name, RANK() OVER (ORDER BY Type), SUM(AnnualRevenue) OVER (ORDER BY Name), VARP(AnnualRevenue) OVER (ORDER BY Name),"
                        + " COUNT(*) OVER () FROM Account ORDER BY Name"));
        // the window sees every row before LIMIT takes its rows; no row at all gives no value
        assertEquals(List.of(), rows("SELECT Name, COUNT(*) OVER () FROM Account WHERE Name = 'nobody'"));
        assertEquals(List.of("Acme|5", "Globex|5"), rows("SELECT Name, COUNT(*) OVER () FROM Account LIMIT 2"));
        SQLException e = assertThrows(SQLException.class, () -> rows("SELECT Name, RANK() OVER (PARTITION BY Industry) FROM Account"));
        assertEquals("ORDER BY is mandated in the OVER clause for the function RANK.", e.getMessage());
    }

    /** The engine's cursor fetched again from the start: each window function starts over. */
    @Test
    void windowFunctionsOnAFetchFromTheStartAgain() throws Exception {
        try (Connection c = connect(null)) {
            // Runs the engine directly on the connection's underlying link instead of through a
            // statement.
            DatabaseConnection db = new DatabaseConnection(c.unwrap(JdbcConnection.class).getSalesforceConnection());
            SelectQuery q = (SelectQuery) SqlParser.parse("SELECT Name, NTILE(2) OVER (PARTITION BY Industry ORDER BY Name), COUNT(*) OVER (),"
                    + " SUM(NumberOfEmployees) OVER (PARTITION BY Industry) FROM Account", null, null);
            PushdownQuery first = new PushdownQuery(db, new ExecutionContext(db), q.getTable(), JoinType.NONE, new JoinOptions());
            first.setWindow(-1, 0, Integer.MAX_VALUE, 2000);
            first.open(new SourceContext(db, q, null), 0, null);
            // The same opened query is fetched twice, and both passes must give equal values, so
            // no window state from the first pass may carry into the second.
            for (int fetch = 0; fetch < 2; fetch++) {
                assertTrue(first.runFetch(true));
                List<String> values = new ArrayList<String>();
                for (Row row : first.getRows()) {
                    values.add(ColumnBinding.objectOf(row.get(0)) + "|" + ColumnBinding.objectOf(row.get(1)) + "|" + ColumnBinding.objectOf(row.get(2))
                            + "|" + ColumnBinding.objectOf(row.get(3)));
                }
                // NTILE(2) restarts in each industry, ordered by Name. SUM without ORDER BY covers
                // the whole partition: Energy 290, Banking 1020, Retail 75.
                assertEquals(List.of("Acme|1|5|290.0", "Globex|2|5|290.0", "Initech|1|5|1020.0", "Umbrella|2|5|1020.0", "Stark Retail|1|5|75.0"), values);
            }
        }
    }

    @Test
    void windowFunctionsKeepTheirAlias() throws Exception {
        try (Connection c = connect(null); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(
                "SELECT Name, RANK() OVER (ORDER BY AnnualRevenue DESC) rk, SUM(AnnualRevenue) OVER (ORDER BY Name) total FROM Account ORDER BY Name")) {
            // The alias becomes the column label. The first row, Acme, has the largest revenue, so
            // it ranks 1, and its running total is its own 5000000.
            assertEquals("rk", rs.getMetaData().getColumnLabel(2));
            assertTrue(rs.next());
            assertEquals(1, rs.getInt("rk"));
            assertEquals(5000000, rs.getLong("total"));
        }
    }

    /**
     * The joined rows carry the revenues 5000000 twice, 800000 and 1200000. AVG is 12000000 / 4 =
     * 3000000, and AVG DISTINCT is (5000000 + 800000 + 1200000) / 3 = 2333333.33….
     */
    @Test
    void avgOfDistinctValuesThroughAvgFunction() throws Exception {
        // the join gives Acme's revenue twice
        assertEquals(List.of("2333333.3333333335|3000000"),
                rows("SELECT AVG(DISTINCT a.AnnualRevenue), AVG(a.AnnualRevenue) FROM Account a JOIN Contact c ON c.AccountId = a.Id"));
    }
}
