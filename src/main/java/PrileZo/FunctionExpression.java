package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * A function call: its name and arguments. Like a column, it is an item a condition can compare
 * (CALENDAR_YEAR(CreatedDate) = 2024); the SOQL builder writes the SOQL functions; aggregates
 * extend it.
 */
public class FunctionExpression extends ResultRow {
    private final String name;
    private final List<Expression> arguments;
    private boolean distinct;

    public FunctionExpression(String name, List<Expression> arguments) {
        super(null, null);
        this.value = this;
        this.name = name;
        this.arguments = arguments == null ? new ArrayList<Expression>() : arguments;
    }

    /** A function whose arguments come later (replaceExpression); the parent is not used. */
    public FunctionExpression(String name, FilterOperator parent) {
        this(name, (List<Expression>) null);
    }

    public String getFunctionName() {
        return name;
    }

    /** An aggregate over the distinct values of its argument (AVG(DISTINCT x)). */
    @Override
    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    protected List<Expression> getArguments() {
        return arguments;
    }

    /** Replaces an argument (adds one for a null source; removes it for a null replacement). */
    public void replaceExpression(Expression src, Expression replaceWith) {
        int i = src == null ? -1 : arguments.indexOf(src);
        if (i < 0) arguments.add(replaceWith);
        else if (replaceWith == null) arguments.remove(i);
        else arguments.set(i, replaceWith);
    }

    public void replaceExpression(ExpressionNode src, ExpressionNode replaceWith) {
        replaceExpression((Expression) src, (Expression) replaceWith);
    }

    public List<Expression> getNodes() {
        return arguments;
    }

    public boolean isSubquery() {
        return false;
    }

    public boolean isAggregateFunction() {
        return false;
    }

    public FilterOperator[] getSubExpressions() {
        return arguments.toArray(new FilterOperator[0]);
    }

    /** Prepares the function over the engine's rows: binds it, then opens it. */
    @Override
    public void prepare(Scope query) throws Exception {
        initialize(query);
        open(query);
    }

    /** Takes the function's arguments in hand before the rows come: nothing to do for a plain function. */
    public void open(EvaluationContext context) throws Exception {
    }

    /** The value over a row of the current frame. */
    protected FieldValue evaluateFrame(Row row) throws Exception {
        return (FieldValue) computeValue(row);
    }

    /** An aggregate over a group's row of the engine gives its value there (at its frame start); other functions are SOQL's. */
    @Override
    public Object evaluate(EvaluationContext context, Frame frame) throws Exception {
        if (this instanceof ValueSource && frame instanceof Row) return ColumnBinding.objectOf(((Row) frame).get(getFrameStart()));
        throw new QueryException("", "The function " + name + " cannot be evaluated by the driver.");
    }

    @Override
    public void collectFields(List<FieldExpression> fields) {
        for (Expression e : arguments) e.collectFields(fields);
    }
}
