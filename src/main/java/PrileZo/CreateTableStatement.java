package PrileZo;

/**
 * CREATE TABLE: the table and its column definitions.
 */
public class CreateTableStatement extends SqlStatement {
  private final ResultList<ColumnDefinition> columnDefinitions = new ResultList<ColumnDefinition>();

  public ResultList<ColumnDefinition> getColumnDefinitions() {
    return columnDefinitions;
  }
}
