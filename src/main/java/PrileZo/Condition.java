package PrileZo;

/**
 * An expression whose value is true or false: the conditions of WHERE, HAVING and ON. Over a row
 * of the engine it gives a match; the ON condition of a joined table is its join filter.
 */
public abstract class Condition extends Expression {
    private String joinTable;

    /** Makes the condition the ON condition of the joined table. */
    public void setJoinTable(String table) {
        this.joinTable = table;
    }

    @Override
    public boolean isJoinFilter() {
        return joinTable != null;
    }

    @Override
    public String getTableName() {
        return joinTable;
    }

    public ResultType getResultType(EvaluationContext context) throws Exception {
        return ResultType.BOOLEAN;
    }

    @Override
    public EvalResult evaluate(DataRow row) throws Exception {
        return Boolean.TRUE.equals(evaluate(scope, (Frame) row)) ? MatchResult.TRUE : MatchResult.NONE;
    }

    /** HAVING over a group's row. */
    @Override
    public EvalResult evaluateBuffered(DataRow row) throws Exception {
        return evaluate(row);
    }
}
