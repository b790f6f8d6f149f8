/*
 * Holds an ALTER TABLE's target table and its add-columns clause. The clause starts empty until
 * setClause replaces it.
 */
package PrileZo;

/**
 * ALTER TABLE: the table and the clause that changes it.
 */
public class AlterTableStatement extends ChangeStatement {
    private AddColumnsClause alterClause = new AddColumnsClause();

    public AlterTableStatement(Table context) {
        super(context);
        statementType = "ALTER";
    }

    public AddColumnsClause getAlterClause() {
        return alterClause;
    }

    public void setClause(AddColumnsClause clause) {
        alterClause = clause;
    }

    public void setTable(TableInfo table) {
        // A plain TableInfo is wrapped in a new TableAlias with its name and no alias, so the
        // table field always holds a TableAlias.
        this.table = table instanceof TableAlias ? (TableAlias) table : new TableAlias(table.getName(), null);
    }
}
