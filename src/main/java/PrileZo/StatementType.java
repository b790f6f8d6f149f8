package PrileZo;

/**
 * The kinds of statement an operation may be asked to run.
 */
public enum StatementType {
    SELECT, CREATEVIEW, ALTERVIEW
}
