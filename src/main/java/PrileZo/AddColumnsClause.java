package PrileZo;

/**
 * The clause of ALTER TABLE: the columns it adds or changes and what it sends.
 */
public class AddColumnsClause {
  private final ResultList<ColumnDefinition> columns = new ResultList<ColumnDefinition>();
  private AlterPayload payload;

  public ResultList<ColumnDefinition> getColumns() {
    return columns;
  }

  public AlterPayload getPayload() {
    return payload;
  }
}
