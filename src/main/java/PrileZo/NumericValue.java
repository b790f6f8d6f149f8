package PrileZo;

/**
 * A value that is a number.
 */
public interface NumericValue extends SqlValue {
    Double getNumber();
}
