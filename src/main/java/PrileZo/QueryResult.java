package PrileZo;

/**
 * What a statement that changed data or tables gives back: the rows it changed.
 */
public class QueryResult {
    private final int updateCount;

    public QueryResult(int updateCount) {
        this.updateCount = updateCount;
    }

    public int getUpdateCount() {
        return updateCount;
    }
}
