package PrileZo;

/**
 * A column of a describe as the operations read it; the describe builds these.
 */
public class ColumnInfo extends Column {
  public ColumnInfo(String name, String entityName) {
    super(name);
    this.entityName = entityName;
  }
}
