package PrileZo;

/**
 * The kind of result an expression gives: a condition's is BOOLEAN.
 */
public enum ResultType {
    BOOLEAN
}
