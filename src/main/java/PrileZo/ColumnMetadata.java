package PrileZo;

/**
 * A column as a result column of the engine describes it (the name its metadata goes by).
 */
public class ColumnMetadata extends Column {
  public ColumnMetadata(String name) {
    super(name);
  }
}
