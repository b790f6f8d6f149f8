package PrileZo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The plan of a SELECT the engine runs, and what its join cursors run in. Each table of the FROM
 * clause is read by one PushdownQuery (joins of lookups that SOQL takes as relationships make one
 * table, pushed as one query); each pushes to Salesforce the query of its table: the columns the
 * statement reads of it and the conditions of the WHERE on it alone. The first cursor applies the
 * operators to the joined rows: the select list, the rest of the WHERE, the ON condition of each
 * joined table, and ORDER BY; LIMIT and OFFSET are its window.
 */
public class SourceContext {
    static final String PUSHED_JOIN = "mj1234567890";
    private final DatabaseConnection database;
    private final SelectQuery query;
    private final Scope scope;
    private final ExecutionContext context;
    private final List<TableAlias> tables = new ArrayList<TableAlias>();
    private final List<JoinType> joinTypes = new ArrayList<JoinType>();
    private final List<Criteria> ons = new ArrayList<Criteria>();
    /** Per table: the paths of the columns read and the WHERE conditions pushed. */
    private final Hashtable<TableInfo, List<String>> paths = new Hashtable<TableInfo, List<String>>();
    private final Hashtable<TableInfo, Criteria> wheres = new Hashtable<TableInfo, Criteria>();
    private final Hashtable<TableInfo, Criteria> joinFilters = new Hashtable<TableInfo, Criteria>();
    /** The tables read through the relationships of a join pushed as one query, by alias: the path. */
    private final Hashtable<String, String> lookups = new Hashtable<String, String>();
    private final ResultList<ResultRow> items = new ResultList<ResultRow>();
    private final List<FilterOperator> operators = new ArrayList<FilterOperator>();
    private final List<FilterOperator> ordering = new ArrayList<FilterOperator>();
    /** The select list, then the aggregates and columns only ORDER BY and HAVING read. */
    private final List<ResultRow> outputs = new ArrayList<ResultRow>();
    private final List<FilterOperator> filters = new ArrayList<FilterOperator>();
    private final List<List<FilterOperator>> projections = new ArrayList<List<FilterOperator>>();

    public SourceContext(DatabaseConnection database, SelectQuery query, ParameterList parameters) throws QueryException {
        this.database = database;
        this.query = query;
        this.context = new ExecutionContext(database);
        TableAlias main = query.getTable();
        FromClause relationships = query.isFlagged() ? null : FromClause.lookups(query, database.getConnection());
        if (relationships != null) {
            tables.add(new TableAlias(PUSHED_JOIN + main.getAlias(), main, relationships));
            for (JoinInfo j : relationships.getJoins()) lookups.put(j.parentTable.toLowerCase(), Strings.concatPath(j.alias, j.relationshipName));
        } else {
            tables.add(main);
            for (JoinClause j : query.getJoins()) tables.add(j.getTable());
        }
        joinTypes.add(JoinType.NONE);
        ons.add(null);
        for (int k = 1; k < tables.size(); k++) {
            joinTypes.add(query.getJoins().get(k - 1).getJoinType());
            ons.add(query.getJoins().get(k - 1).getCondition());
        }
        scope = new Scope(database, new QueryRequest(query, parameters), new Restrictions(), pushdown());
        for (String alias : lookups.keySet()) scope.mapAlias(alias, main.getAlias(), lookups.get(alias));
        plan();
    }

    /** Joins by the keys of blocks of the second table pushed into the first's query, when both are objects joined on one key. */
    private JoinInfo pushdown() {
        if (tables.size() < 2 || !tables.get(0).isBaseTable() || equalities(ons.get(1)).size() != 1) return new JoinInfo();
        List<JoinType> types = new ArrayList<JoinType>();
        types.add(JoinType.INNER);
        return new JoinInfo(types);
    }

    private void plan() throws QueryException {
        for (ResultRow item : query.getColumns()) {
            String path = item.getColumnName();
            if (path == null || !path.endsWith("*")) {
                items.add(item);
                continue;
            }
            for (TableAlias t : AliasParser.getTables(query)) {
                if (item.getTable() == null || item.getTable() == t) {
                    for (String name : columnNames(t)) items.add(new ColumnReference(t, name));
                }
            }
        }
        boolean grouped = query.getGroupBy() != null || query.getHaving() != null || query.isDistinct();
        for (ResultRow item : items) grouped |= isAggregate(item.getValue());
        outputs.addAll(items);
        planOrder(grouped);
        List<FieldExpression> fields = new ArrayList<FieldExpression>();
        for (ResultRow item : outputs) item.collectFields(fields);
        for (Criteria on : ons) if (on != null) on.collectFields(fields);
        if (query.getWhere() != null) query.getWhere().collectFields(fields);
        if (query.getHaving() != null) query.getHaving().collectFields(fields);
        for (Expression e : query.getGroupBy() == null ? new ArrayList<Expression>() : query.getGroupBy()) e.collectFields(fields);
        for (int i = 1; i < ordering.size(); i++) ((Expression) ordering.get(i)).collectFields(fields);
        for (FieldExpression f : fields) {
            if (f.getTable() == null) bindToTable(f);
            int k = sourceOf(f);
            if (k < 0) continue;
            String path = pathOf(f);
            List<String> list = paths.computeIfAbsent(tables.get(k), t -> new ArrayList<String>());
            if (list.stream().noneMatch(path::equalsIgnoreCase)) list.add(path);
        }
        if (query.getHaving() != null) filters.add(onOutputs(query.getHaving()));
        for (int i = 0; i < outputs.size(); i++) outputs.set(i, operator(outputs.get(i), i));
        operators.addAll(outputs);
        if (query.getGroupBy() != null || query.isDistinct()) {
            operators.add(new ExpressionList(query.isDistinct() ? new ArrayList<Expression>(items) : query.getGroupBy(), ExpressionList.GROUP, null));
        }
        for (Criteria c : conjuncts(query.getWhere())) {
            int k = sourceOf(c);
            if (k >= 0 && !nullable(k) && !tables.get(k).isNestedQuery() && (lookups.isEmpty() || onColumns(c))) {
                Criteria pushedCondition = lookups.isEmpty() ? c : rebind(c);
                wheres.put(tables.get(k), wheres.containsKey(tables.get(k))
                        ? new LogicalCondition(wheres.get(tables.get(k)), LogicalOperator.And, pushedCondition) : pushedCondition);
            } else {
                operators.add(c);
            }
        }
        for (int k = 1; k < tables.size(); k++) {
            if (ons.get(k) != null) {
                ons.get(k).setJoinTable(tables.get(k).getName());
                operators.add(ons.get(k));
            }
        }
    }

    private static boolean isAggregate(Expression e) {
        return e instanceof FunctionExpression && !(e instanceof FunctionCall) && AggregateNames.contains(((FunctionExpression) e).getFunctionName());
    }

    /**
     * The operator of an output: an aggregate call as an AggregateExpression (AVG(DISTINCT x)
     * through AvgFunction), a window function (OVER) as a MergeRecordSink with its projection,
     * else the item itself. An aggregate's value is at its position in the output row.
     */
    private ResultRow operator(ResultRow item, int position) throws QueryException {
        Expression v = item.getValue();
        if (!(v instanceof FunctionExpression) || !isAggregate(v) && !(v instanceof ExpressionElement)) return item;
        FunctionExpression f = (FunctionExpression) v;
        if (f.isDistinct() && !f.getFunctionName().equalsIgnoreCase(AggregateNames.AVERAGE)) {
            throw new QueryException("", "DISTINCT is supported in AVG only: " + f.getFunctionName() + ".");
        }
        FunctionCall call = v instanceof ExpressionElement ? (ExpressionElement) v : new FunctionCall(f.getFunctionName(), f.getArguments(), item.getName());
        call.setAlias(item.getName());
        AggregateExpression a = v instanceof ExpressionElement ? new MergeRecordSink((ExpressionElement) v, null) : !f.isDistinct()
                ? new AggregateExpression(call, null) : new AggregateExpression(call, null) {
                    @Override
                    protected Aggregator createAggregator(Expression exp, Scope scope) {
                        return new AvgFunction(true);
                    }
                };
        for (Expression arg : f.getArguments()) a.replaceExpression(null, arg instanceof Literal ? new ConstantExpression((Literal) arg, a, "") : arg);
        a.setAlias(item.getName());
        a.setFrameStart(position);
        if (v instanceof ExpressionElement) window((ExpressionElement) v, (MergeRecordSink) a);
        return a;
    }

    /** A window function's projection: its inputs are its argument, PARTITION BY and ORDER BY, which it keys and sorts by. */
    private void window(ExpressionElement e, MergeRecordSink sink) {
        List<FilterOperator> clause = new ArrayList<FilterOperator>();
        clause.add(sink);
        clause.add(sink.getNodes().get(0));
        clause.addAll(e.getPartitionBy());
        List<Expression> sort = new ArrayList<Expression>(e.getPartitionBy());
        boolean[] descending = new boolean[sort.size() + e.getOrderBy().size()];
        for (SortItem s : e.getOrderBy()) {
            descending[sort.size()] = s.isDescending();
            sort.add(s.getExpression());
            clause.add(s.getExpression());
        }
        if (!e.getPartitionBy().isEmpty()) sink.replaceExpression(null, new ExpressionList(e.getPartitionBy(), ExpressionList.PARTITION, null));
        if (!e.getOrderBy().isEmpty()) sink.replaceExpression(null, new ExpressionList(sort, ExpressionList.SORT, descending));
        projections.add(clause);
    }

    /** The output that computes the aggregate, or reads the column: one of the select list, else one added after it. */
    private int output(Expression e) {
        for (int k = 0; k < outputs.size(); k++) {
            Expression v = outputs.get(k).getValue();
            if (v == e || e instanceof FunctionExpression && v instanceof FunctionExpression && SqlBuilder.getInstance().toSql(v).equalsIgnoreCase(SqlBuilder.getInstance().toSql(e))
                    || e instanceof FieldExpression && v instanceof FieldExpression && outputs.get(k).getTable() == ((FieldExpression) e).getTable()
                    && ((FieldExpression) e).getColumnName().equalsIgnoreCase(outputs.get(k).getColumnName())) return k;
        }
        outputs.add(e instanceof ResultRow ? (ResultRow) e : new ResultRow(e, SqlBuilder.getInstance().toSql(e)));
        return outputs.size() - 1;
    }

    /** A copy of a HAVING condition over the output row: its aggregates and columns read there. */
    private Expression onOutputs(Expression e) {
        if (e instanceof CompoundCriteria) {
            CompoundCriteria c = (CompoundCriteria) e;
            return new LogicalCondition(onOutputs(c.getLeft()), c.getLogic(), onOutputs(c.getRight()));
        }
        if (e instanceof NotCriteria) return new NotCriteria(onOutputs(((NotCriteria) e).getOperand()));
        if (e instanceof ArithmeticExpression) {
            ArithmeticExpression a = (ArithmeticExpression) e;
            return new ArithmeticExpression(a.getOperator(), onOutputs(a.getLeft()), onOutputs(a.getRight()));
        }
        if (e instanceof Comparison) {
            Comparison copy = (Comparison) e.clone();
            copy.left = onOutputs(copy.left);
            copy.right = onOutputs(copy.right);
            return copy;
        }
        if (!(e instanceof FieldExpression) && !isAggregate(e)) return e;
        int k = output(e);
        ColumnReference column = new ColumnReference((String) null, "#" + k) {
            @Override
            public void bindSlot(Scope scope) {
            }
        };
        column.slot = k;
        return column;
    }

    /** ORDER BY: outputs by position, alias or expression (an aggregate of a grouped query as an output of its own), else the expression as a hidden value of the row. */
    private void planOrder(boolean grouped) throws QueryException {
        if (query.getOrderBy().isEmpty()) return;
        List<Expression> keys = new ArrayList<Expression>();
        boolean[] descending = new boolean[query.getOrderBy().size()];
        List<FilterOperator> hidden = new ArrayList<FilterOperator>();
        for (int i = 0; i < descending.length; i++) {
            SortItem s = query.getOrderBy().get(i);
            descending[i] = s.isDescending();
            Expression e = s.getExpression();
            int column = -1;
            if (e.isConstant() && e.getDataType() == DataType.NUMBER) {
                column = Strings.parseInt(e.toText(""), 0) - 1;
                if (column < 0 || column >= items.size()) throw new QueryException("", "ORDER BY position " + e.toText("") + " is out of range.");
            }
            for (int k = 0; k < items.size() && column < 0; k++) {
                ResultRow item = items.get(k);
                boolean alias = e instanceof FieldExpression && ((FieldExpression) e).getTableAlias() == null
                        && ((FieldExpression) e).getColumnName().equalsIgnoreCase(item.getAlias());
                boolean same = e instanceof FieldExpression && item instanceof FieldExpression && item.getTable() == ((FieldExpression) e).getTable()
                        && item.getColumnName().equalsIgnoreCase(((FieldExpression) e).getColumnName());
                if (alias || same || item == e || item.getValue() == e) column = k;
            }
            if (column < 0 && grouped && isAggregate(e)) column = output(e);
            if (column < 0) {
                hidden.add(e);
                keys.add(e);
            } else {
                Expression key = new Literal(DataType.NULL, null);
                key.setFrameStart(column);
                keys.add(key);
            }
        }
        ordering.add(new ExpressionList(keys, descending));
        ordering.addAll(hidden);
    }

    /** The names of a table's columns: the object's, or the subquery's items. */
    private List<String> columnNames(TableAlias t) throws QueryException {
        List<String> names = new ArrayList<String>();
        if (t.isNestedQuery()) {
            for (ResultRow item : t.getSubquery().getColumns()) {
                if (item.getColumnName() != null && item.getColumnName().endsWith("*")) names.addAll(columnNames(t.getSubquery().getTable()));
                else names.add(item.getName());
            }
        } else {
            for (ColumnInfo c : MetadataHelper.describe(database.getConnection(), t.getName()).getColumns()) names.add(c.getName());
        }
        return names;
    }

    /** An unqualified column of a join belongs to the first table that has it. */
    private void bindToTable(FieldExpression f) throws QueryException {
        for (TableAlias t : AliasParser.getTables(query)) {
            boolean has = t.isNestedQuery() ? columnNames(t).stream().anyMatch(f.getColumnName()::equalsIgnoreCase)
                    : MetadataHelper.resolveColumn(database.getConnection(), t.getName(), f.getColumnName()) != null;
            if (has) {
                f.bind(t, null, f.getColumnName());
                return;
            }
        }
    }

    /** The table (its index) whose query reads the column; -1 when none does. */
    private int sourceOf(FieldExpression f) {
        if (f.getTable() == null) return -1;
        if (!lookups.isEmpty()) return 0;
        for (int k = 0; k < tables.size(); k++) {
            if (tables.get(k) == f.getTable()) return k;
        }
        return -1;
    }

    /** The table all columns of the condition are read from; -1 for none or several. */
    private int sourceOf(Criteria c) {
        List<FieldExpression> fields = new ArrayList<FieldExpression>();
        c.collectFields(fields);
        int k = -1;
        for (FieldExpression f : fields) {
            int s = sourceOf(f);
            if (s < 0 || k >= 0 && s != k) return -1;
            k = s;
        }
        return k;
    }

    /** The column's path in its table's query: through the relationship to a table read with another. */
    private String pathOf(FieldExpression f) {
        String lookup = lookups.get(f.getTable().getAlias().toLowerCase());
        return Strings.concatPath(lookup, f.getColumnName());
    }

    /** A table whose rows an outer join pads with NULLs: its conditions cannot go into its query. */
    private boolean nullable(int k) {
        if (joinTypes.get(k) == JoinType.LEFT || joinTypes.get(k) == JoinType.FULL) return true;
        for (int j = k + 1; j < tables.size(); j++) {
            if (joinTypes.get(j) == JoinType.RIGHT || joinTypes.get(j) == JoinType.FULL) return true;
        }
        return false;
    }

    /** The conditions ANDed at the top of a condition. */
    static List<Criteria> conjuncts(Criteria c) {
        List<Criteria> list = new ArrayList<Criteria>();
        if (c instanceof CompoundCriteria && ((CompoundCriteria) c).getLogic() == LogicalOperator.And) {
            list.addAll(conjuncts((Criteria) ((CompoundCriteria) c).getLeft()));
            list.addAll(conjuncts((Criteria) ((CompoundCriteria) c).getRight()));
        } else if (c != null) {
            list.add(c);
        }
        return list;
    }

    /** Comparisons of columns only: what the SOQL builder writes for a join pushed as one query. */
    private static boolean onColumns(Expression c) {
        if (c instanceof CompoundCriteria) return onColumns(((CompoundCriteria) c).getLeft()) && onColumns(((CompoundCriteria) c).getRight());
        if (c instanceof NotCriteria) return onColumns(((NotCriteria) c).getOperand());
        return c instanceof Comparison && ((Comparison) c).getLeftExpression() instanceof FieldExpression;
    }

    /** The column = column conditions ANDed in an ON condition. */
    private static List<Comparison> equalities(Criteria on) {
        List<Comparison> list = new ArrayList<Comparison>();
        for (Criteria c : conjuncts(on)) {
            if (c instanceof Comparison && ((Comparison) c).getOperator() == Operator.EQUAL
                    && ((Comparison) c).getLeftExpression() instanceof FieldExpression && ((Comparison) c).getRightExpression() instanceof FieldExpression) {
                list.add((Comparison) c);
            }
        }
        return list;
    }

    /** A copy of the condition whose columns are read through the relationships of the pushed join. */
    private Criteria rebind(Criteria c) {
        return (Criteria) rebind((Expression) c);
    }

    private Expression rebind(Expression e) {
        if (e instanceof FieldExpression) {
            FieldExpression f = (FieldExpression) e;
            ColumnReference copy = new ColumnReference((String) null, pathOf(f));
            copy.bind(pushedTable(), query.getTableName(), pathOf(f));
            return copy;
        }
        if (e instanceof CompoundCriteria) {
            CompoundCriteria c = (CompoundCriteria) e;
            return new LogicalCondition(rebind(c.getLeft()), c.getLogic(), rebind(c.getRight()));
        }
        if (e instanceof NotCriteria) return new NotCriteria(rebind(((NotCriteria) e).getOperand()));
        if (e instanceof Comparison) {
            Comparison c = (Comparison) e;
            Comparison copy = (Comparison) c.clone();
            copy.left = rebind(c.getLeftExpression());
            copy.right = rebind(c.getRightExpression());
            return copy;
        }
        return e;
    }

    private TableAlias pushedTable;

    /** The table a join pushed as one query is read from: the main table, with the joins. */
    private TableAlias pushedTable() {
        if (pushedTable == null) {
            pushedTable = new TableAlias(query.getTableName(), query.getTable().getAliasName());
            pushedTable.join = tables.get(0).getJoin();
        }
        return pushedTable;
    }

    /** The query the table pushes to Salesforce: its columns, its WHERE conditions and the join filter of the current block. */
    private SelectQuery pushedQuery(TableInfo table) throws QueryException {
        if (table.isNestedQuery()) return (SelectQuery) table.getSubquery();
        QuerySpecification q = new QuerySpecification();
        q.table = lookups.isEmpty() ? (TableAlias) table : pushedTable();
        q.text = query.getText();
        for (String path : paths.getOrDefault(table, new ArrayList<String>())) {
            ColumnReference c = new ColumnReference((String) null, path);
            c.bind(q.table, null, path);
            q.columns.add(c);
        }
        q.where = wheres.get(table);
        Criteria filter = joinFilters.get(table);
        if (filter != null) q.where = q.where == null ? filter : new LogicalCondition(q.where, LogicalOperator.And, filter);
        return q;
    }

    /** The join cursors over the tables, opened; the rows come out of the result cursor. */
    public ResultCursor open(int maxRows) throws QueryException {
        try {
            return openCursors(maxRows);
        } catch (QueryException e) {
            throw e;
        } catch (Exception e) {
            throw new QueryException("", Strings.getMessage(e), e);
        }
    }

    private ResultCursor openCursors(int maxRows) throws Exception {
        List<PushdownQuery> cursors = new ArrayList<PushdownQuery>();
        for (int k = 0; k < tables.size(); k++) {
            cursors.add(new PushdownQuery(database, context, tables.get(k), joinTypes.get(k), new JoinOptions()));
            if (k > 0) cursors.get(k - 1).setOuter(cursors.get(k));
        }
        QueryLimit window = new QueryLimit(query.getLimit(), query.getOffset());
        PushdownQuery first = cursors.get(0);
        // the cursor takes the window as (rows, rows to skip)
        first.setWindow(window.getLimit(), window.getOffset(), Integer.MAX_VALUE, 2000);
        first.open(this, 0, null);
        return new EngineCursor(database, query, first, items.size(), maxRows);
    }

    /* *** What the join cursors call *** */

    public Scope getQuery() {
        return scope;
    }

    public ReportContext getState() {
        return scope;
    }

    public List<FilterOperator> getOperators() {
        return operators;
    }

    /** The operators that give the output row's values: the select list and the hidden outputs. */
    public int getKeyCount() {
        return outputs.size();
    }

    /** HAVING. */
    public List<FilterOperator> getFilters() {
        return filters;
    }

    public List<FilterOperator> getOrdering() {
        return ordering;
    }

    /** The window functions, each with its inputs. */
    public List<List<FilterOperator>> getProjections() {
        return projections;
    }

    /** The window is the first cursor's own. */
    public void setRange(int maxRows, int skipRows) {
    }

    /** The columns of a table come at the offset of the joined row. */
    public void registerColumns(boolean useSimple, boolean useAlias, String qualifier, Hashtable<String, List<Column>> registry,
            Column[] columns, int offset) {
        scope.register(qualifier, columns, offset);
    }

    /** The join keys of a joined table: each column = column of its ON condition between it and the tables before it. */
    public CursorStore createStore(TableInfo source, int rightWidth) throws QueryException {
        CursorStore store = new CursorStore(scope);
        int k = tables.indexOf(source);
        for (Comparison c : equalities(ons.get(k))) {
            FieldExpression inner = (FieldExpression) c.getLeftExpression();
            FieldExpression outer = (FieldExpression) c.getRightExpression();
            if (sourceOf(inner) != k) {
                inner = outer;
                outer = (FieldExpression) c.getLeftExpression();
            }
            if (sourceOf(inner) != k || sourceOf(outer) < 0 || sourceOf(outer) >= k) continue;
            int innerSlot = scope.indexOf(inner);
            int outerSlot = scope.indexOf(outer);
            KeyGroup group = new KeyGroup();
            group.add(new KeyGroupEntry(new IndexKey(new KeyRange(outerSlot, scope.getColumn(outerSlot).getDataType(),
                    new ColumnReference((String) null, outer.getColumnName())))));
            KeyGroupList groups = new KeyGroupList();
            groups.add(group);
            store.put(new IndexKey(new KeyRange(innerSlot - rightWidth, scope.getColumn(innerSlot).getDataType(), inner)), groups);
        }
        return store;
    }

    /**
     * The join filter of the current block goes into the table's query, in place of the last one.
     * A NULL key matches no row, so it is left out; with no key left, nothing is pushed.
     */
    public void addFilter(TableInfo source, String filter) throws QueryException {
        joinFilters.remove(source);
        Criteria c = new SqlParser(filter, context).parseCondition();
        if (c instanceof InCriteria && ((InCriteria) c).getRightExpression() instanceof ListValue) {
            List<Expression> keys = ((ListValue) ((InCriteria) c).getRightExpression()).getItems();
            keys.removeIf(k -> k.isConstant() && k.evaluate().isNull());
            if (keys.isEmpty()) return;
        } else if (((Comparison) c).getRightExpression().evaluate().isNull()) {
            return;
        }
        joinFilters.put(source, c);
    }

    /** The context holds no resources: each cursor closes its own query. */
    public void release() {
    }

    public QueryPlan planQuery(boolean leftSemi, TableInfo table, ConnectionSettings settings) throws QueryException {
        return new QueryPlan(new PushedQuery(pushedQuery(table)));
    }

    /** A pivot's columns are bound by the pivot itself. */
    public AbstractRowSource bindRowSource(AbstractRowSource source, TableInfo table, String[] columnNames) {
        return source;
    }

    public void registerTable(TableInfo table) {
    }

    /** A query of LIMIT 0 gives only its columns. */
    public boolean isSchemaOnly(TableInfo table) {
        return new QueryLimit(query.getLimit(), null).getLimit() == 0;
    }

    public boolean isForced(TableInfo table) {
        return false;
    }

    /** No handlers walk the engine's row sources. */
    public TreeWalker createWalker(AbstractRowSource source) {
        return null;
    }
}
