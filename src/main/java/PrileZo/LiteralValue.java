package PrileZo;

/**
 * A literal typed by the column it stands for (the SOQL builder treats it like any literal).
 */
public class LiteralValue extends DateTimeValue {
  public LiteralValue(DataType type, String text) {
    super(type, text);
  }
}
