package PrileZo;

/**
 * What a pivot does to its table.
 */
public enum OperationType {
    PIVOT, UNPIVOT
}
