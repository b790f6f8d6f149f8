package PrileZo;

/**
 * What a statement on a table does with it.
 */
public enum DdlAction {
    CREATE, ALTER, DROP
}
