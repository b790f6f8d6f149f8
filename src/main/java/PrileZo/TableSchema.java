package PrileZo;

/**
 * The columns of a Salesforce object as the statement wrapper reads them; the describe builds
 * these.
 */
public class TableSchema extends ObjectDescribe {
  public TableSchema(String entityName) {
    super(entityName);
  }
}
