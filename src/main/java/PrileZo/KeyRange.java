package PrileZo;

/**
 * Where a key's value comes from in a row: the column at an index, whose type gives the cell's
 * kind, and the expression that names the column in a pushed filter.
 */
public class KeyRange {
    private final int index;
    private final DataType type;
    private final Expression expression;

    public KeyRange(int index, DataType type, Expression expression) {
        this.index = index;
        this.type = type;
        this.expression = expression;
    }

    public boolean isConstant() {
        return index < 0;
    }

    public int getIndex() {
        return index;
    }

    /** The cell of the row's value; a row without values (a probe row) holds cells already. */
    public Cell evaluate(Row row) {
        Object v = row.get(index);
        return v instanceof Cell ? (Cell) v : new Cell(KeyUtil.kindOf(type), 0, ((ValueExpression) v).getValue());
    }

    public Expression toExpression() {
        return expression;
    }
}
