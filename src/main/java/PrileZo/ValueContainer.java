package PrileZo;

/**
 * What holds a value of a row.
 */
public interface ValueContainer {
}
