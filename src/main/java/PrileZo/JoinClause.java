package PrileZo;

/**
 * A JOIN of a FROM clause: its kind, table and ON condition.
 */
public class JoinClause {
    private final JoinType joinType;
    private final TableAlias table;
    private final Criteria condition;

    public JoinClause(JoinType joinType, TableAlias table, Criteria condition) {
        this.joinType = joinType;
        this.table = table;
        this.condition = condition;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public TableAlias getTable() {
        return table;
    }

    public Criteria getCondition() {
        return condition;
    }
}
