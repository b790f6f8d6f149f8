package PrileZo;

/**
 * How much of a query SOQL can hold: all of it, or a part.
 */
public enum ValidationStatus {
    Complete, Partial
}
