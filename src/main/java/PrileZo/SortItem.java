package PrileZo;

/**
 * An item of ORDER BY: the expression, its direction and where NULLs go (FIRST, LAST or null).
 */
public class SortItem {
    private final Expression expression;
    private final boolean descending;
    private final String nulls;

    public SortItem(Expression expression, boolean descending, String nulls) {
        this.expression = expression;
        this.descending = descending;
        this.nulls = nulls;
    }

    public Expression getExpression() {
        return expression;
    }

    public boolean isDescending() {
        return descending;
    }

    public String getNulls() {
        return nulls;
    }
}
