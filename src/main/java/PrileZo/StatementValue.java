package PrileZo;

/**
 * A statement held in a function's variable, for QueryExecuteFunction to run.
 */
public class StatementValue {
    private final Statement2 statement;

    public StatementValue(Statement2 statement) {
        this.statement = statement;
    }

    public Statement2 getStatement() {
        return statement;
    }
}
