package PrileZo;

/**
 * A step of a query plan: the step it reads from and the rows it passes on (-1: all).
 */
public class QueryStep {
    private final QueryStep source;
    private final int limit;

    public QueryStep(QueryStep source, int limit) {
        this.source = source;
        this.limit = limit;
    }

    public QueryStep getSource() {
        return source;
    }

    public int getLimit() {
        return limit;
    }
}
