package PrileZo;

/**
 * The kind of key a row source is read by.
 */
public enum KeyKind {
}
