package PrileZo;

/**
 * Builds a plan step over a source step. The options are not used.
 */
public class StepBuilder {
    private final QueryStep source;
    private int limit = -1;

    public StepBuilder(QueryStep source, Object options) {
        this.source = source;
    }

    public StepBuilder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public QueryStep build() {
        return new QueryStep(source, limit);
    }
}
