package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a statement's expression tree: literals, column references, functions, lists,
 * subqueries and conditions. It is written to SOQL by the SOQL builder and evaluated over a row
 * where Salesforce cannot do the work. In the engine it is also an operator over the engine's
 * rows: initialize binds its column references to their positions in the row, compute gives its
 * value over a row, and its own value has a place in the row (the frame start).
 */
public abstract class Expression extends SqlExpression implements ExpressionNode {
    private static final EvaluationContext NO_SCOPE = new EvaluationContext(null);
    /** What the expression is evaluated in over the engine's rows: set by initialize. */
    protected EvaluationContext scope = NO_SCOPE;
    private int frameStart = -1;

    /** What the node stands for: itself, or the expression of a select item. */
    public Expression getValue() {
        return this;
    }

    @Override
    public Value getConstant() {
        return evaluate();
    }

    /** The value of a constant expression; the null value otherwise. */
    public Value evaluate() {
        return Value.nullValue();
    }

    /** The value over one row: text, a list, or a Boolean for conditions. */
    public Object evaluate(EvaluationContext context, Frame frame) throws Exception {
        return evaluate().getObject();
    }

    public boolean isConstant() {
        return false;
    }

    public DataType getDataType() {
        return evaluate().getType();
    }

    /** The constant's text, or the default text when it is null. */
    public String toText(String defaultText) {
        return evaluate().asString(defaultText);
    }

    /** The format of numbers is plain, whatever the format given. */
    public String toText(String defaultText, Object format) {
        return toText(defaultText);
    }

    /** Adds the column references under this node to the list. */
    public void collectFields(List<FieldExpression> fields) {
    }

    /** Binds the column references under the expression to their positions in the engine's row. */
    public void initialize(Scope scope) throws Exception {
        this.scope = scope;
        List<FieldExpression> fields = new ArrayList<FieldExpression>();
        collectFields(fields);
        for (FieldExpression f : fields) f.bindSlot(scope);
    }

    @Override
    public void prepare(Scope query) throws Exception {
        initialize(query);
    }

    /** The value over a row of the engine. */
    public SqlValue compute(Row row) throws Exception {
        return computeValue(row);
    }

    protected SqlValue computeValue(Row row) throws Exception {
        return ColumnBinding.of(evaluate(scope, (Frame) row));
    }

    /** The value over a row the engine has buffered; an aggregate gives its result there. */
    public SqlValue evaluateRow(Row row) throws Exception {
        return compute(row);
    }

    @Override
    public EvalResult evaluate(DataRow row) throws Exception {
        return compute((Row) row);
    }

    @Override
    public EvalResult evaluateBuffered(DataRow row) throws Exception {
        return evaluateRow((Row) row);
    }

    @Override
    public void setOffset(int offset) {
        setFrameStart(offset);
    }

    @Override
    public int getFrameStart() {
        return frameStart;
    }

    public void setFrameStart(int frameStart) {
        this.frameStart = frameStart;
    }

    /** Nothing reads the end of a frame (an aggregate keeps its own). */
    public int getFrameEnd() {
        return -1;
    }

    public void setFrameEnd(int frameEnd) {
    }

    /** The name an argument goes by; none. */
    public String getArgumentName() {
        return null;
    }

    /** The result column of the expression's value. */
    public Column getColumn(int position, int offset) {
        return createColumn(position, offset);
    }

    protected Column createColumn(int position, int offset) {
        DataType type = isConstant() ? getDataType() : DataType.STRING;
        return new ColumnMetadataImpl(position, "", "", "", "", "Expr", null, type == DataType.NUMBER ? java.sql.Types.DOUBLE
                : type == DataType.BOOLEAN ? java.sql.Types.BOOLEAN : java.sql.Types.VARCHAR, 0, 0, 0, 0, false, false, false, true, true,
                false, false, null, null, null);
    }

    @Override
    public Column toColumn(int index, int column) {
        return getColumn(index, column);
    }

    protected void setChild(Expression e) {
    }
}
