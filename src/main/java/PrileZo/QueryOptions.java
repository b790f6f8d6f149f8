package PrileZo;

/**
 * A stage of the query planner: it initializes, transforms the step it is given and creates its
 * own step over its source.
 */
public abstract class QueryOptions {
    protected QueryStep source;

    protected abstract void initialize() throws Exception;

    protected abstract QueryStep transform(QueryStep inputStep) throws Exception;

    protected abstract QueryStep createStep() throws Exception;
}
