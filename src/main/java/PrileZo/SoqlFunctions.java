/*
 * Holds a fixed list of SOQL function names, all upper case, in one constant array; the class is
 * never instantiated.
 */
package PrileZo;

/**
 * The functions of SOQL (upper case).
 */
public final class SoqlFunctions {
    /**
     * Entries are upper case, so a name like count matches only after upper-casing.
     */
    public static final String[] NAMES = { "COUNT", "COUNT_DISTINCT", "SUM", "AVG", "MIN", "MAX", "CALENDAR_MONTH",
            "CALENDAR_QUARTER", "CALENDAR_YEAR", "DAY_IN_MONTH", "DAY_IN_WEEK", "DAY_IN_YEAR", "DAY_ONLY", "FISCAL_MONTH",
            "FISCAL_QUARTER", "FISCAL_YEAR", "HOUR_IN_DAY", "WEEK_IN_MONTH", "WEEK_IN_YEAR", "CONVERTCURRENCY", "TOLABEL",
            "FORMAT", "GROUPING", "CONVERTTIMEZONE", "DISTANCE", "GEOLOCATION" };

    private SoqlFunctions() {
    }
}
