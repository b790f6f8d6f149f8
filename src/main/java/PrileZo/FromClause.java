package PrileZo;

/**
 * The FROM clause of a query as the SOQL builder joins it: the main table and the joins that are
 * relationships.
 */
public class FromClause extends JoinDescriptor {
    public FromClause(SelectQuery query) {
        mainTable = query.getTableName();
        JoinDescriptor pushed = query.getTable() == null ? null : query.getTable().getJoin();
        if (pushed != null) {
            joins.addAll(pushed.getJoins());
            joinType = pushed.getJoinType();
        }
    }

    private FromClause(String mainTable) {
        this.mainTable = mainTable;
    }

    /**
     * The joins of the query as relationships of its main table, when SOQL can take them all: each
     * an INNER (or each a LEFT) join of a table on its Id equal to a lookup field of the main table
     * or of a table joined so; null otherwise.
     */
    public static FromClause lookups(SelectQuery query, SalesforceConnection connection) throws QueryException {
        if (query.getJoins().isEmpty() || query.getTable().isNestedQuery()) return null;
        FromClause from = new FromClause(query.getTableName());
        from.joinType = query.getJoins().get(0).getJoinType();
        java.util.Hashtable<String, String[]> reached = new java.util.Hashtable<String, String[]>();
        reached.put(query.getTable().getAlias().toLowerCase(), new String[] { null, query.getTableName() });
        for (JoinClause j : query.getJoins()) {
            TableAlias t = j.getTable();
            Criteria on = j.getCondition();
            if (j.getJoinType() != from.joinType || from.joinType != JoinType.INNER && from.joinType != JoinType.LEFT || t.isNestedQuery()
                    || !(on instanceof Comparison) || ((Comparison) on).getOperator() != Operator.EQUAL) return null;
            Expression left = ((Comparison) on).getLeftExpression();
            Expression right = ((Comparison) on).getRightExpression();
            if (!(left instanceof FieldExpression) || !(right instanceof FieldExpression)) return null;
            FieldExpression id = ((FieldExpression) left).getTable() == t ? (FieldExpression) left : (FieldExpression) right;
            FieldExpression key = id == left ? (FieldExpression) right : (FieldExpression) left;
            String[] keyTable = key.getTable() == null ? null : reached.get(key.getTable().getAlias().toLowerCase());
            if (id.getTable() != t || !"Id".equalsIgnoreCase(id.getColumnName()) || keyTable == null) return null;
            Column field = MetadataHelper.resolveColumn(connection, keyTable[1], key.getColumnName());
            String relationship = field == null ? null : field.getAttribute("relationshipName");
            if (relationship == null || !Strings.containsValue(Strings.split(field.getAttribute("referenceTo"), ","), t.getName(), true)) return null;
            JoinInfo info = new JoinInfo();
            info.setJoinType(from.joinType);
            info.setRole(JoinInfo.RelationRole.PARENT_OF_MAIN);
            info.alias = keyTable[0];
            info.relationshipName = relationship;
            info.leftEntity = keyTable[1];
            info.rightEntity = t.getName();
            info.entityName = t.getName();
            info.parentTable = t.getAlias();
            info.childTable = key.getTable().getAlias();
            info.sourceField = key.getColumnName();
            info.targetField = id.getColumnName();
            from.joins.add(info);
            reached.put(t.getAlias().toLowerCase(), new String[] { Strings.concatPath(keyTable[0], relationship), t.getName() });
        }
        return from;
    }
}
