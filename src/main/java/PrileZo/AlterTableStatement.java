package PrileZo;

/**
 * ALTER TABLE: the table and the clause that changes it.
 */
public class AlterTableStatement extends SqlStatement {
  private final AddColumnsClause alterClause = new AddColumnsClause();

  public AddColumnsClause getAlterClause() {
    return alterClause;
  }
}
