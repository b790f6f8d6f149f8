package PrileZo;

/**
 * A query that gives rows, as the SOQL builder checks a subquery: its FROM, relationships,
 * grouping, order and limit.
 */
public abstract class RowSource extends AbstractRowSource {
    protected RowSource() {
        super(null);
    }

    public abstract TableAlias getFrom();

    public abstract boolean hasRelationships();

    public abstract NodeList<Expression> getGroupBy();

    public abstract NodeList<SortItem> getOrderBy();

    public abstract Expression getLimit();

    public abstract String getEntityName();
}
