package PrileZo;

/**
 * How a pushed join filter is written: the most key groups it may list (-1 for any number) and
 * the function its date keys are wrapped in (none when null).
 */
public class ConditionArgs {
    private final int maxGroups;
    private final String function;

    /** The session is not used. */
    public ConditionArgs(int maxGroups, String function, Session session) {
        this.maxGroups = maxGroups;
        this.function = function;
    }

    public int getLimit() {
        return maxGroups;
    }

    public boolean hasFunction() {
        return function != null;
    }

    public String getFunction() {
        return function;
    }

    public Expression applyFunction(Expression value) {
        ResultList<Expression> arguments = new ResultList<Expression>();
        arguments.add(value);
        return new ListExpression(function, arguments);
    }
}
