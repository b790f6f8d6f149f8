/*
 * Holds the SQL names of the aggregate and window functions. contains answers, in any case,
 * whether a name is one of them by searching one space-delimited string.
 */
package PrileZo;

/**
 * The SQL names of the aggregate and window functions the engine evaluates, by the aggregator
 * each picks.
 */
public final class AggregateNames {
    public static final String COUNT = "COUNT";
    public static final String LONG_COUNT = "COUNT_BIG";
    public static final String AVERAGE = "AVG";
    public static final String SUM = "SUM";
    public static final String MEDIAN = "MEDIAN";
    public static final String VARP = "VARP";
    public static final String VAR = "VAR";
    public static final String STDEVP = "STDEVP";
    public static final String STDEV = "STDEV";
    public static final String MAX = "MAX";
    public static final String MIN = "MIN";
    public static final String STRING_AGG = "STRING_AGG";
    public static final String RANK = "RANK";
    public static final String ROW_NUMBER = "ROW_NUMBER";
    public static final String DENSE_RANK = "DENSE_RANK";
    public static final String NTILE = "NTILE";
    public static final String PERCENT_RANK = "PERCENT_RANK";

    /**
     * Padded with a space at each end, so every name, the first and last included, sits between
     * spaces: " COUNT COUNT_BIG AVG ... PERCENT_RANK ".
     */
    private static final String ALL = " " + String.join(" ", COUNT, LONG_COUNT, AVERAGE, SUM, MEDIAN, VARP, VAR, STDEVP,
            STDEV, MAX, MIN, STRING_AGG, RANK, ROW_NUMBER, DENSE_RANK, NTILE, PERCENT_RANK) + " ";

    private AggregateNames() {
    }

    /** One of the names above (any case). */
    public static boolean contains(String name) {
        // Wrapping the upper-cased name in spaces makes the match whole-word: "var" becomes " VAR
        // " and matches, while "COUNT_B" finds no space-bounded match; null gives false.
        return name != null && ALL.contains(" " + name.toUpperCase() + " ");
    }
}
