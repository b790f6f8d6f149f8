package PrileZo;

/**
 * The name the window functions give a value of a row.
 */
public interface FieldValue extends SqlValue {
}
