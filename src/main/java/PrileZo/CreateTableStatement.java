/*
 * A change statement whose type is CREATE, with the column definitions held in the list that
 * getColumnDefinitions returns for callers to add to.
 */
package PrileZo;

/**
 * CREATE TABLE: the table and its column definitions.
 */
public class CreateTableStatement extends ChangeStatement {
    private final ResultList<ColumnDefinition> columnDefinitions = new ResultList<ColumnDefinition>();

    public CreateTableStatement(Table context) {
        super(context);
        statementType = "CREATE";
    }

    public ResultList<ColumnDefinition> getColumnDefinitions() {
        return columnDefinitions;
    }
}
