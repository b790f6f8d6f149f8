package PrileZo;

/**
 * A statement that changes data or tables: INSERT, UPSERT, UPDATE, DELETE (the columns hold the
 * values, named by their alias), CREATE, ALTER and DROP TABLE. It runs the block of the script
 * its kind names (SYS_DATA.RSD POST, MERGE or DELETE; SYS_TABLES.RSD POST, MERGE or DELETE), and
 * answers the rows changed. UPDATE and DELETE change the rows of their selection (SELECT Id FROM
 * the table WHERE ...).
 */
public class ChangeStatement extends SqlStatement {
    private static final String KINDS = " INSERT:SYS_DATA.RSD:POST UPSERT:SYS_DATA.RSD:POST UPDATE:SYS_DATA.RSD:MERGE"
            + " DELETE:SYS_DATA.RSD:DELETE CREATE:SYS_TABLES.RSD:POST ALTER:SYS_TABLES.RSD:MERGE DROP:SYS_TABLES.RSD:DELETE ";
    protected String statementType;
    protected QuerySpecification selection;
    private int updateCount = -1;

    /** The dialect handle is not used: SqlParser builds the statements. */
    public ChangeStatement(Table context) {
    }

    /** SqlParser reads the statements itself, so the tokens are left as they are. */
    public ChangeStatement(Query tokens, Table context) throws Exception {
        this(context);
    }

    public String getStatementType() {
        return statementType;
    }

    /** The rows UPDATE and DELETE change: SELECT Id FROM the table WHERE ... */
    public QuerySpecification getSelection() {
        return selection;
    }

    /** CREATE, ALTER or DROP for the statements on tables; null for the others. */
    public DdlAction getAction() {
        for (DdlAction action : DdlAction.values()) {
            if (action.name().equals(statementType)) return action;
        }
        return null;
    }

    /** The script (SYS_DATA.RSD or SYS_TABLES.RSD) and its method block that run the statement. */
    String[] getScriptBlock() {
        int at = KINDS.indexOf(" " + statementType + ":");
        return KINDS.substring(at + statementType.length() + 2, KINDS.indexOf(' ', at + 1)).split(":");
    }

    /** Takes the state of the other statement. */
    protected void copyFrom(ChangeStatement other) {
        text = other.text;
        table = other.table;
        where = other.where;
        passthrough = other.passthrough;
        columns.clear();
        columns.addAll(other.columns);
        statementType = other.statementType;
        selection = other.selection;
    }

    @Override
    public Object clone() {
        ChangeStatement clone = new ChangeStatement(null);
        clone.copyFrom(this);
        return clone;
    }

    /**
     * Runs the script block; DROP TABLE runs through DropTableStatement. An INSERT into a temporary
     * table (name#TEMP) adds its row to the connection's TempStorage; the others are refused under
     * Readonly, as DropTableStatement refuses DROP TABLE.
     */
    @Override
    public ResultCursor execute(DatabaseConnection connection, int maxRows) throws Exception {
        if ("INSERT".equals(statementType) && getTableName().toUpperCase().endsWith("#TEMP")) {
            ServiceRequest row = new ServiceRequest();
            for (ResultRow c : columns) row.setValue(c.getName(), c.getValue().toText(null));
            connection.getConnection().getTempStorage().add(getTableName(), row);
            updateCount = 1;
            return null;
        }
        if (getAction() != DdlAction.DROP && !connection.getConnection().hasCapability(1)) {
            throw ProviderErrors.create("Statement2", "The provider does not allow the \"{0}\" operation.", statementType);
        }
        QueryResult result = getAction() == DdlAction.DROP ? new DropTableStatement().execute(connection, text)
                : connection.execute(this, null, null);
        updateCount = result.getUpdateCount();
        return null;
    }

    @Override
    public int getUpdateCount() {
        return updateCount;
    }
}
