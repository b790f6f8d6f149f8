/*
 * Holds the parts of a parsed query in mutable fields, with the table, limit and columns kept by
 * the superclass, and hands itself to a connection to run. Callers fill the join, grouping and
 * ordering lists in place through their getters, since those lists are final and only the select
 * list has a setter. execute passes the whole query to DatabaseConnection.open with null as its
 * second argument and the row cap.
 */
package PrileZo;

/**
 * A parsed SELECT: the select list, FROM with its joins, WHERE, GROUP BY, HAVING, ORDER BY,
 * LIMIT and OFFSET.
 */
public class SelectQuery extends SelectRowSource implements JoinNode {
    protected final NodeList<JoinClause> joins = new NodeList<JoinClause>();
    protected final NodeList<Expression> groupBy = new NodeList<Expression>();
    protected final NodeList<SortItem> orderBy = new NodeList<SortItem>();
    protected final AttributeMap attributes = new AttributeMap();
    protected Criteria having;
    protected Expression offset;
    protected boolean distinct;

    /** Makes the table the query reads the one given. */
    public void setTarget(TableAlias target) {
        table = target;
    }

    public NodeList<JoinClause> getJoins() {
        return joins;
    }

    /** The GROUP BY expressions; null without GROUP BY. */
    @Override
    public NodeList<Expression> getGroupBy() {
        return groupBy.isEmpty() ? null : groupBy;
    }

    public Criteria getHaving() {
        return having;
    }

    /**
     * The cast throws ClassCastException for a Condition that is not a Criteria.
     */
    public void setHaving(Condition having) {
        this.having = (Criteria) having;
    }

    /**
     * Unlike getGroupBy, this gives the live list even when it is empty, so callers test isEmpty
     * rather than null.
     */
    @Override
    public NodeList<SortItem> getOrderBy() {
        return orderBy;
    }

    @Override
    public Expression getLimit() {
        return (Expression) limit;
    }

    @Override
    public ResultList<ResultRow> getItems() {
        return columns;
    }

    /**
     * Replaces the contents in place, so references already taken from getItems see the new items.
     */
    @Override
    public void setItems(ResultList<ResultRow> items) {
        columns.clear();
        columns.addAll(items);
    }

    @Override
    public Expression getOffset() {
        return offset;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public AttributeMap getAttributes() {
        return attributes;
    }

    @Override
    public TableAlias getFrom() {
        return table;
    }

    /**
     * Only joins count here; a derived FROM with no joins gives false.
     */
    @Override
    public boolean hasRelationships() {
        return !joins.isEmpty();
    }

    @Override
    public String getEntityName() {
        return getTableName();
    }

    /** True when FROM is a subquery. */
    public boolean isDerived() {
        return table != null && table.isNestedQuery();
    }

    @Override
    public ResultCursor execute(DatabaseConnection connection, int maxRows) throws Exception {
        return connection.open(this, null, maxRows);
    }
}
