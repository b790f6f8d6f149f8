package PrileZo;

/**
 * The clause of ALTER TABLE: the columns it adds or changes and what it sends.
 */
public class AddColumnsClause {
    private final ResultList<ColumnDefinition> columns = new ResultList<ColumnDefinition>();
    private AlterPayload payload;

    public AddColumnsClause() {
    }

    /** The flags (COLUMN written, IF NOT EXISTS) are not used. */
    public AddColumnsClause(ResultList<ColumnDefinition> columns, boolean columnKeyword, boolean ifNotExists) {
        this.columns.addAll(columns);
    }

    public ResultList<ColumnDefinition> getColumns() {
        return columns;
    }

    public AlterPayload getPayload() {
        return payload;
    }
}
