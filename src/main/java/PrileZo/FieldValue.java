package PrileZo;

/**
 * A value of a row as the window functions read it.
 */
public interface FieldValue extends SqlValue {
}
