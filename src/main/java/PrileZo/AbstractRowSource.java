/*
 * Abstract statement node holding a row range (start and end expressions), an origin expression, a
 * limit, a flag, a key kind and a scope, while subclasses supply the item list, group-by list and
 * offset. indexOfStart and indexOfEnd turn the range bounds into ints. copyFrom chains to the
 * superclass copy before copying this class's fields.
 */
package PrileZo;

public abstract class AbstractRowSource extends SqlStatement {
    protected SqlExpression start;
    protected SqlExpression end;
    protected SqlExpression origin;
    protected boolean flagged = false;
    protected KeyKind keyType;
    protected SqlExpression limit;
    protected RowScope scope;

    public abstract void setItems(ResultList<ResultRow> items);

    public abstract ResultList<ResultRow> getItems();

    public abstract NodeList<Expression> getGroupBy();

    public abstract Expression getOffset();

    /**
     * Returns false unless overridden; isReady behaves the same way and setVisible ignores its
     * argument.
     */
    public boolean isActive() {
        return false;
    }

    public void setVisible(boolean visible) {
    }

    public ResultList<QueryPart> newQueryList() {
        return new ResultList<QueryPart>();
    }

    public ResultList<SqlExpression> newValueList() {
        return new ResultList<SqlExpression>();
    }

    public boolean isReady() {
        return false;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public void setEnd(SqlExpression end) {
        this.end = end;
    }

    public SqlExpression getEnd() {
        return this.end;
    }

    public void setStart(SqlExpression start) {
        this.start = start;
    }

    public SqlExpression getStart() {
        return this.start;
    }

    public void setLimit(SqlExpression limit) {
        this.limit = limit;
    }

    public SqlExpression getLimit() {
        return this.limit;
    }

    /**
     * A null end gives -1, and any exception from getConstant or toInt is caught, so the method
     * returns -1 then as well; -1 is also what it passes to toInt.
     */
    public int indexOfEnd() {
        int index = -1;

        try {
            if (this.end == null) {
                return index;
            }

            index = this.end.getConstant().toInt(-1);
        } catch (Exception e) {
        }

        return index;
    }

    public int indexOfStart() {
        int index = -1;

        try {
            if (this.start == null) {
                return index;
            }

            index = this.start.getConstant().toInt(-1);
        } catch (Exception e) {
        }

        return index;
    }

    public KeyKind getKeyType() {
        return this.keyType;
    }

    public void setKeyType(KeyKind keyType) {
        this.keyType = keyType;
    }

    /**
     * The check is made on the statement's text from getText, not on the start field.
     */
    public boolean isStartValid() {
        return NodeUtils.hasText(this.getText());
    }

    public void setScope(RowScope scope) {
        this.scope = scope;
    }

    public RowScope getScope() {
        return this.scope;
    }

    protected AbstractRowSource(Table table) {
        super(table);
    }

    @Override
    protected void copyFrom(SqlNode node) {
        super.copyFrom(node);
        // node must be an AbstractRowSource, or the cast throws ClassCastException.
        AbstractRowSource source = (AbstractRowSource)node;
        // Expressions are cloned, so later edits to the copy's bounds or origin leave the source
        // unchanged; flagged and keyType are copied by value.
        this.start = source.start == null ? null : (SqlExpression)source.start.clone();
        this.end = source.end == null ? null : (SqlExpression)source.end.clone();
        this.origin = source.origin == null ? null : (SqlExpression)source.origin.clone();
        this.flagged = source.flagged;
        this.keyType = source.keyType;
    }

}
