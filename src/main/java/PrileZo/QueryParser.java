package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * The SOQL builder of one parsed SELECT over one object: its field list, its WHERE written by
 * WhereClauseBuilder, USING SCOPE, ORDER BY, LIMIT and OFFSET. What WhereClauseBuilder cannot
 * write it leaves in its errors list; then the query is not complete (getFilter): the driver
 * filters the rows itself, so the SOQL also selects the columns of the WHERE and leaves out
 * LIMIT and OFFSET.
 */
public class QueryParser {
    private final ReplicationEndpoint session;
    private final SelectStatement select;
    private final ArrayList<Object> errors = new ArrayList<Object>();
    private final List<String> fields = new ArrayList<String>();
    private WhereClauseBuilder where;
    private String whereText = "";
    private String havingText = "";
    private boolean built;
    private final boolean useDisplayNames;

    /** The parameters and flag are not used. */
    public QueryParser(ConnectionContext context, SelectStatement select, ArrayList<Object> params, boolean useDisplayNames,
            boolean flagged) {
        this.session = (ReplicationEndpoint) context;
        this.select = select;
        this.useDisplayNames = useDisplayNames;
        if (useDisplayNames) resolveNames();
    }

    /**
     * Display names on: the columns the SELECT names become the fields of their objects they stand
     * for (resolveFieldName); a column of the select list keeps the name given as its alias.
     */
    private void resolveNames() {
        List<FieldExpression> refs = new ArrayList<FieldExpression>();
        for (ResultRow item : select.getColumns()) {
            if (item instanceof FieldExpression && item.getAlias() == null && !"*".equals(item.getColumnName())) item.setAlias(item.getColumnName());
            item.collectFields(refs);
        }
        for (JoinClause join : select.getJoins()) if (join.getCondition() != null) join.getCondition().collectFields(refs);
        for (SortItem item : select.getOrderBy()) item.getExpression().collectFields(refs);
        for (Expression e : select.getGroupBy() == null ? new NodeList<Expression>() : select.getGroupBy()) e.collectFields(refs);
        if (select.getWhere() != null) select.getWhere().collectFields(refs);
        if (select.getHaving() != null) select.getHaving().collectFields(refs);
        for (FieldExpression f : refs) {
            if (f.getTable() == null) continue;
            try {
                String object = MetadataHelper.getEntity(session, f.getTable().getTableName(), false).getName();
                f.bind(f.getTable(), f.getTableAlias(), SalesforceFunction.resolveFieldName(true, MetadataHelper.describe(session.getConnection(), object), f.getColumnName()));
            } catch (QueryException e) {
                // a table that is no object of the org (a view, a subquery) keeps the names given
            }
        }
    }

    private void build() throws QueryException {
        if (built) return;
        built = true;
        try {
            where = new WhereClauseBuilder(session, select, errors, getJoin(), new FieldResolver(select), new AggregateFormulaBuilder(), true, false);
            if (select.getWhere() != null || getJoin().getJoinCount() > 0) whereText = where.buildQuery().trim();
            if (select.getHaving() != null) havingText = where.buildHaving().trim();
        } catch (FunctionException e) {
            throw QueryException.of(e);
        }
        if (isAggregating()) {
            for (ResultRow item : select.getColumns()) fields.add(soql(item.getValue()));
            return;
        }
        List<FieldExpression> refs = new ArrayList<FieldExpression>();
        for (ResultRow item : select.getColumns()) item.collectFields(refs);
        int selected = refs.size();
        if (!errors.isEmpty()) select.getWhere().collectFields(refs);
        for (int i = 0; i < refs.size(); i++) {
            String path = refs.get(i).getColumnName();
            boolean known = i < selected || MetadataHelper.resolveColumn(session.getConnection(), select.getTableName(), path) != null;
            if (known && !path.endsWith("*") && fields.stream().noneMatch(path::equalsIgnoreCase)) fields.add(path);
        }
        if (fields.isEmpty()) fields.add("Id");
    }

    /** A column's path, an aggregate as SOQL writes it. */
    private static String soql(Expression e) {
        if (e instanceof FieldExpression) return ((FieldExpression) e).getColumnName();
        StringBuilder sb = new StringBuilder();
        new AggregateFormulaBuilder().write(sb, (FunctionExpression) e);
        return sb.toString();
    }

    /** A SELECT that groups or selects aggregates. */
    public boolean isAggregating() {
        if (select.getGroupBy() != null || select.getHaving() != null) return true;
        for (ResultRow item : select.getColumns()) {
            if (item.getValue() instanceof FunctionExpression && AggregateNames.contains(((FunctionExpression) item.getValue()).getFunctionName())) return true;
        }
        return false;
    }

    /**
     * True when SOQL computes the grouping itself: COUNT, SUM, AVG, MIN and MAX of a column
     * (aggregatable for all but COUNT), the other items and ORDER BY columns of the GROUP BY
     * (groupable), no DISTINCT, and the WHERE and HAVING written whole.
     */
    public boolean isServerAggregate() throws QueryException {
        if (!isAggregating() || select.isDistinct()) return false;
        List<String> groups = new ArrayList<String>();
        for (Expression e : select.getGroupBy() == null ? new ArrayList<Expression>() : select.getGroupBy()) {
            if (!(e instanceof FieldExpression) || !"true".equals(attribute((FieldExpression) e, "groupable"))) return false;
            groups.add(((FieldExpression) e).getColumnName().toLowerCase());
        }
        for (ResultRow item : select.getColumns()) {
            Expression e = item.getValue();
            if (e instanceof FieldExpression ? !groups.contains(((FieldExpression) e).getColumnName().toLowerCase()) : !isServerAggregate(e)) return false;
        }
        for (SortItem item : select.getOrderBy()) {
            Expression e = item.getExpression();
            if (!(e instanceof FieldExpression) || !groups.contains(((FieldExpression) e).getColumnName().toLowerCase())) return false;
        }
        return isComplete();
    }

    private boolean isServerAggregate(Expression e) {
        if (!(e instanceof FunctionExpression) || e instanceof FunctionCall || ((FunctionExpression) e).isDistinct()) return false;
        FunctionExpression f = (FunctionExpression) e;
        String name = f.getFunctionName().toUpperCase();
        if (!" COUNT SUM AVG MIN MAX ".contains(" " + name + " ") || f.getArguments().size() != 1
                || !(f.getArguments().get(0) instanceof FieldExpression)) return false;
        FieldExpression column = (FieldExpression) f.getArguments().get(0);
        return !column.getColumnName().equals("*") && (name.equals("COUNT") || "true".equals(attribute(column, "aggregatable")));
    }

    private String attribute(FieldExpression column, String attribute) {
        Column c = MetadataHelper.resolveColumn(session.getConnection(), select.getTableName(), column.getColumnName());
        return c == null ? null : c.getAttribute(attribute);
    }

    /** True when the SOQL holds the whole WHERE, so nothing is left to filter on the client. */
    public boolean isComplete() throws QueryException {
        build();
        return errors.isEmpty();
    }

    public String getColumnList() throws QueryException {
        build();
        return String.join(", ", fields);
    }

    public String getFieldList() throws QueryException {
        return getColumnList();
    }

    /** The SOQL of the SELECT over the object as named for SOQL. */
    public String buildQuery(String table) throws QueryException {
        StringBuilder soql = new StringBuilder("SELECT ").append(getColumnList()).append(" FROM ").append(table);
        String scope = Strings.firstNonEmpty(where.getFilterScope(), session.getOption("FilterScope"));
        if (!Strings.isNullOrEmpty(scope) && !scope.equalsIgnoreCase("NONE")) soql.append(" USING SCOPE ").append(scope);
        if (whereText.length() > 0) soql.append(" WHERE ").append(whereText);
        if (select.getGroupBy() != null) {
            soql.append(" GROUP BY ");
            for (int i = 0; i < select.getGroupBy().size(); i++) soql.append(i > 0 ? ", " : "").append(soql(select.getGroupBy().get(i)));
        }
        if (havingText.length() > 0) soql.append(" HAVING ").append(havingText);
        String order = getOrderBy();
        if (order.length() > 0) soql.append(" ORDER BY ").append(order);
        QueryLimit limit = getLimit();
        if (errors.isEmpty() && limit.getLimit() >= 0) soql.append(" LIMIT ").append(limit.getLimit());
        if (errors.isEmpty() && limit.getOffset() > 0) soql.append(" OFFSET ").append(limit.getOffset());
        return soql.toString();
    }

    /** ORDER BY in SOQL: columns, select aliases or select positions. */
    public String getOrderBy() throws QueryException {
        StringBuilder order = new StringBuilder();
        for (SortItem item : select.getOrderBy()) {
            Expression e = item.getExpression();
            if (e.isConstant() && e.getDataType() == DataType.NUMBER) {
                e = select.getColumns().get(Integer.parseInt(e.toText("")) - 1).getValue();
            } else if (e instanceof FieldExpression && ((FieldExpression) e).getTableAlias() == null) {
                for (ResultRow r : select.getColumns()) {
                    if (((FieldExpression) e).getColumnName().equalsIgnoreCase(r.getAlias())) e = r.getValue();
                }
            }
            if (!(e instanceof FieldExpression)) throw new QueryException("", "ORDER BY supports columns of the table only.");
            order.append(order.length() > 0 ? ", " : "").append(((FieldExpression) e).getColumnName());
            if (item.isDescending()) order.append(" DESC");
            if (item.getNulls() != null) order.append(" NULLS ").append(item.getNulls());
        }
        return order.toString();
    }

    public QueryLimit getLimit() {
        return new QueryLimit(select.getLimit(), select.getOffset());
    }

    /** The part of the WHERE SOQL does not hold: the nodes the driver filters on. */
    public QueryFilter getFilter() throws QueryException {
        build();
        return new QueryFilter(errors);
    }

    /** No text search is sent with a SELECT. */
    public String getSearchFilter() {
        return "";
    }

    public WhereClauseBuilder getFields() throws QueryException {
        build();
        return where;
    }

    public SelectStatement getSelect() {
        return select;
    }

    /** The selected fields that hold binary data. */
    public ArrayList<String> getBinaryFields() throws QueryException {
        ArrayList<String> binary = new ArrayList<String>();
        for (String f : fields) {
            Column c = MetadataHelper.resolveColumn(session.getConnection(), select.getTableName(), f);
            if (c != null && "xsd:base64Binary".equals(c.getAttribute("int_DSType"))) binary.add(f);
        }
        return binary;
    }

    /** No field aliases are sent: rows are keyed by the field paths. */
    public String getAliasMap() {
        return "";
    }

    public FromClause getJoin() {
        return new FromClause(select);
    }

    public boolean isInnerJoin() {
        return getJoin().getJoinType() == JoinType.INNER;
    }

    public String getJoinedTableName() {
        return getJoin().getName();
    }

    public String getJoinRelations() {
        return "";
    }

    public String getEntityName() {
        return select.getTableName();
    }

    public String getObjectName() {
        return select.getTableName();
    }

    /** The relationship a query of related rows goes through; a query of one object has none. */
    public String getRelationshipName() {
        return null;
    }

    public String getColumnName(String name) throws QueryException {
        return SalesforceFunction.resolveFieldName(useDisplayNames, MetadataHelper.describe(session.getConnection(), select.getTableName()), name);
    }

    public ArrayList<Integer> getSelectedIndexes() {
        ArrayList<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < select.getColumns().size(); i++) indexes.add(i);
        return indexes;
    }

    public AggregateFormulaBuilder getSortOrder() {
        return new AggregateFormulaBuilder();
    }
}
