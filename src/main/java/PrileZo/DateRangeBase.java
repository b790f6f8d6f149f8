package PrileZo;

/**
 * A SOQL date literal that names a range, such as NEXT_N_YEARS:n: its start (inclusive) and end
 * (exclusive). A comparison with the range is written as comparisons with its two ends.
 */
public abstract class DateRangeBase {
    protected final ExecutionContext context;
    /** The n of a literal NAME:n. */
    protected int count;

    protected DateRangeBase(ExecutionContext context) {
        this.context = context;
    }

    public abstract String getRangeName();

    public abstract Literal getStartDate();

    public abstract Literal getEndDate();

    /** The range of the literal NAME:count, or null for a name that is not a known range. */
    public static DateRangeBase create(String name, int count, ExecutionContext context) {
        DateRangeBase range = "NEXT_N_YEARS".equalsIgnoreCase(name) ? new NextNYearsRange(context) : null;
        if (range != null) range.count = count;
        return range;
    }

    /** "column op range" as comparisons with the range's ends; = means within the range. */
    public Criteria compare(Expression column, Operator op) throws QueryException {
        switch (op) {
            case EQUAL:
                return new LogicalCondition(new Comparison(column, Operator.GREATER_EQUAL, getStartDate()), LogicalOperator.And,
                        new Comparison((Expression) column.clone(), Operator.LESS, getEndDate()));
            case NOT_EQUAL:
                return new LogicalCondition(new Comparison(column, Operator.LESS, getStartDate()), LogicalOperator.Or,
                        new Comparison((Expression) column.clone(), Operator.GREATER_EQUAL, getEndDate()));
            case LESS: return new Comparison(column, Operator.LESS, getStartDate());
            case GREATER_EQUAL: return new Comparison(column, Operator.GREATER_EQUAL, getStartDate());
            case LESS_EQUAL: return new Comparison(column, Operator.LESS, getEndDate());
            case GREATER: return new Comparison(column, Operator.GREATER_EQUAL, getEndDate());
            default: throw new QueryException("", "The operator " + op.getText() + " cannot compare with " + getRangeName() + ".");
        }
    }
}
