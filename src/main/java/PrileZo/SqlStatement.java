package PrileZo;

/**
 * A parsed SQL statement: its text, its main table, columns and WHERE. Each kind runs itself on
 * the connection (execute); a kind that changes data answers its update count.
 */
public abstract class SqlStatement extends SqlNode implements QueryNode {
    protected String text;
    protected TableAlias table;
    protected Criteria where;
    protected boolean passthrough;
    protected final ResultList<ResultRow> columns = new ResultList<ResultRow>();

    protected SqlStatement() {
        this(null);
    }

    protected SqlStatement(Table dialect) {
        super(dialect);
    }

    public String getText() {
        return text;
    }

    public TableAlias getTable() {
        return table;
    }

    public TableAlias getSource() {
        return table;
    }

    public String getTableName() {
        return table == null ? null : table.getTableName();
    }

    /** The object the statement reads or changes: its table's name. */
    public String getObjectName() {
        return getTableName();
    }

    /** The table the queries an operation runs for the statement read. */
    public TableAlias getDefaultTarget() {
        return table;
    }

    public Criteria getWhere() {
        return where;
    }

    public void setWhere(Condition where) {
        this.where = (Criteria) where;
    }

    /** The name the statement's rows go by: its table's alias. */
    public String getRowName() {
        return table == null ? null : table.getAlias();
    }

    public ResultList<ResultRow> getColumns() {
        return columns;
    }

    /** True when the text is SOQL to send as it is. */
    public boolean isPassthrough() {
        return passthrough;
    }

    /** Runs the statement: its rows (at most maxRows, 0 for all), or null when it changed data. */
    public ResultCursor execute(DatabaseConnection connection, int maxRows) throws Exception {
        throw new StatementException("The " + getClass().getSimpleName() + " statement is not supported yet.");
    }

    /** The rows a statement that changed data changed; -1 for a query. */
    public int getUpdateCount() {
        return -1;
    }
}
