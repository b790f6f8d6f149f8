package PrileZo;

/**
 * The PIVOT or UNPIVOT a table of a FROM clause goes through, and the table it turns.
 */
public class Pivot {
    private final OperationType operation;
    private final String source;

    public Pivot(OperationType operation, String source) {
        this.operation = operation;
        this.source = source;
    }

    public OperationType getOperation() {
        return operation;
    }

    public String getSource() {
        return source;
    }
}
