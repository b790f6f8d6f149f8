package PrileZo;

/**
 * A statement held in a function's variable, for QueryExecuteFunction to run.
 */
public class StatementValue {
    private final ChangeStatement statement;

    public StatementValue(ChangeStatement statement) {
        this.statement = statement;
    }

    public ChangeStatement getStatement() {
        return statement;
    }
}
