package PrileZo;

/**
 * Fetch sizes of joined tables: a size is aligned when it is a whole number of blocks of 16 rows
 * (0 reads all rows).
 */
public final class Alignment {
    private Alignment() {
    }

    public static boolean isAligned(int fetchSize) {
        return fetchSize >= 0 && fetchSize % 16 == 0;
    }
}
