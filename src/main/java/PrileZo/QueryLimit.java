/*
 * Turns the LIMIT and OFFSET expressions of a SELECT into ints once, when the query is built.
 */
package PrileZo;

/**
 * LIMIT and OFFSET of a query: -1 and 0 when absent.
 */
public class QueryLimit {
    private final int limit;
    private final int offset;

    public QueryLimit(Expression limit, Expression offset) {
        // Absence gives -1 and 0; QueryParser.buildQuery writes LIMIT only when it is >= 0 and
        // OFFSET only when it is > 0.
        this.limit = limit == null ? -1 : Strings.parseInt(limit.toText(null), -1);
        this.offset = offset == null ? 0 : Strings.parseInt(offset.toText(null), 0);
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }
}
