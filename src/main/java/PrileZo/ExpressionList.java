package PrileZo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A parenthesized list of expressions: a row value "(a, b)" in SQL. The engine uses one as a key
 * over its items: GROUP BY (a key filter: the items' values over an input row), the ORDER BY of
 * the output (the values its items' frame starts point at, with the directions), and a window
 * function's PARTITION BY (key field) and ORDER BY (sort field) over its inputs.
 */
public class ExpressionList extends Expression {
    static final char GROUP = 'G';
    static final char PARTITION = 'P';
    static final char SORT = 'S';
    private final Expression[] items;
    private boolean[] descending;
    private char role;

    public ExpressionList(Expression[] items) {
        this.items = items;
    }

    /** The ORDER BY of the engine over its items, with their directions. */
    public ExpressionList(List<Expression> items, boolean[] descending) {
        this(items.toArray(new Expression[0]));
        this.descending = descending;
    }

    /** A key of a role over the items: GROUP, PARTITION, or SORT with the directions. */
    ExpressionList(List<Expression> items, char role, boolean[] descending) {
        this(items, descending);
        this.role = role;
    }

    public List<Expression> getItems() {
        return Arrays.asList(items);
    }

    @Override
    public boolean isKeyFilter() {
        return role == GROUP;
    }

    @Override
    public boolean isKeyField() {
        return role == PARTITION;
    }

    @Override
    public boolean isSortField() {
        return role == SORT;
    }

    /** The group key of an input row. */
    @Override
    public EvalResult evaluate(DataRow row) throws Exception {
        List<Object> values = new ArrayList<Object>();
        for (Expression e : items) values.add(e.compute((Row) row).getObject());
        return new IndexKey(values);
    }

    /** The window key of an output row: the values at the items' frame starts. */
    @Override
    public SqlValue evaluateRow(Row row) {
        List<Object> values = framed(row);
        return role == PARTITION ? new GroupKey(values) : new SortKey(values, descending);
    }

    @Override
    public EvalResult evaluateBuffered(DataRow row) {
        return new JoinKey(framed((Row) row), descending);
    }

    private List<Object> framed(Row row) {
        List<Object> values = new ArrayList<Object>();
        for (Expression e : items) values.add(ColumnBinding.objectOf(row.get(e.getFrameStart())));
        return values;
    }

    /** Binds the items the key computes; those of the select list are bound already. */
    @Override
    public void prepare(Scope query) throws Exception {
        for (Expression e : items) e.initialize(query);
    }

    @Override
    public void collectFields(List<FieldExpression> fields) {
        for (Expression e : items) e.collectFields(fields);
    }
}
