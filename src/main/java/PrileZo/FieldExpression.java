package PrileZo;

import java.util.List;

/**
 * A column reference: an optional table alias and the column's path, which may go through
 * relationships (Owner.Name). Over a row it reads the record key of the path.
 */
public class FieldExpression extends ResultRow {
    protected String qualifier;
    protected String path;
    /** The position of the column in the engine's row, and its metadata; -1 and null while unbound. */
    protected int slot = -1;
    protected Column column;

    public FieldExpression(String qualifier, String path) {
        super(null, null);
        this.value = this;
        this.qualifier = qualifier;
        this.path = path;
    }

    @Override
    public String getColumnName() {
        return path;
    }

    @Override
    public String getTableAlias() {
        return qualifier;
    }

    /** Binds the reference to a table of the FROM clause, taking the alias off the path. */
    public void bind(TableAlias table, String qualifier, String path) {
        this.table = table;
        this.qualifier = qualifier;
        this.path = path;
    }

    /** Binds the reference to the position of its column in the engine's row. */
    public void bindSlot(Scope scope) throws QueryException {
        slot = scope.indexOf(this);
        column = scope.getColumn(slot);
    }

    public int getSlot() {
        return slot;
    }

    @Override
    public Object evaluate(EvaluationContext context, Frame frame) {
        return frame.getField(this);
    }

    /** The column the reference reads, shown by the item's name. */
    @Override
    protected Column createColumn(int position, int offset) {
        if (column == null) return super.createColumn(position, offset);
        return ColumnMetadataImpl.derive(position, column.getTableName(), column.getQualifier(), column.getColumnName(), getName(), column);
    }

    @Override
    public void collectFields(List<FieldExpression> fields) {
        fields.add(this);
    }
}
