package PrileZo;

/**
 * The SQL names of the aggregate and window functions the engine evaluates, by the aggregator
 * each picks.
 */
public final class AggregateNames {
    public static final String COUNT = "COUNT";
    public static final String LONG_COUNT = "COUNT_BIG";
    public static final String AVERAGE = "AVG";
    public static final String SUM_INTEGER = "SUM";
    public static final String SUM = "MEDIAN";
    public static final String VARIANCE = "VARP";
    public static final String ROW_INDEX = "VAR";
    public static final String STD_DEV = "STDEVP";
    public static final String STD_DEV_NULL = "STDEV";
    public static final String MAX = "MAX";
    public static final String MIN = "MIN";
    public static final String MULTI_ARG = "STRING_AGG";
    public static final String RANK = "RANK";
    public static final String RANK_DENSE = "ROW_NUMBER";
    public static final String DENSE_RANK = "DENSE_RANK";
    public static final String NTILE = "NTILE";
    public static final String DOUBLE = "PERCENT_RANK";

    private static final String ALL = " " + String.join(" ", COUNT, LONG_COUNT, AVERAGE, SUM_INTEGER, SUM, VARIANCE, ROW_INDEX, STD_DEV,
            STD_DEV_NULL, MAX, MIN, MULTI_ARG, RANK, RANK_DENSE, DENSE_RANK, NTILE, DOUBLE) + " ";

    private AggregateNames() {
    }

    /** A name of the table (any case). */
    public static boolean contains(String name) {
        return name != null && ALL.contains(" " + name.toUpperCase() + " ");
    }
}
