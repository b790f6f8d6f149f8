package PrileZo;

import java.util.List;

/**
 * An item of a select list: an expression and its alias. A column reference is an item of its
 * own (FieldExpression).
 */
public class ResultRow extends Expression implements ColumnExpression {
    protected Expression value;
    protected String alias;
    protected TableAlias table;
    protected boolean quoted;

    public ResultRow(Expression value, String alias) {
        this.value = value;
        this.alias = alias;
    }

    @Override
    public Expression getValue() {
        return value;
    }

    public String getAlias() {
        return alias;
    }

    /** The label the item is matched by: its name. */
    public String getLabel() {
        return getName();
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The result name: the alias, else the column. */
    @Override
    public String getName() {
        return alias != null ? alias : getColumnName();
    }

    @Override
    public String getColumnName() {
        return value instanceof FieldExpression ? ((FieldExpression) value).getColumnName() : null;
    }

    @Override
    public String getTableAlias() {
        return value instanceof FieldExpression ? ((FieldExpression) value).getTableAlias() : null;
    }

    @Override
    public TableAlias getTable() {
        return table;
    }

    public void setTable(TableAlias table) {
        this.table = table;
    }

    public boolean isQuoted() {
        return quoted;
    }

    @Override
    public Object evaluate(EvaluationContext context, Frame frame) throws Exception {
        return value.evaluate(context, frame);
    }

    @Override
    public void collectFields(List<FieldExpression> fields) {
        value.collectFields(fields);
    }

    /** The column of the item's value under the item's name: numbers for arithmetic, text for concatenation. */
    @Override
    protected Column createColumn(int position, int offset) {
        Column c = value == this ? super.createColumn(position, offset) : value.createColumn(position, offset);
        if (value instanceof ArithmeticExpression && ((ArithmeticExpression) value).getOperator() != ArithmeticOperator.CONCAT) {
            c.setSqlType(java.sql.Types.DOUBLE);
        }
        return ColumnMetadataImpl.derive(position, c.getTableName(), c.getQualifier(), c.getColumnName(), getName(), c);
    }
}
