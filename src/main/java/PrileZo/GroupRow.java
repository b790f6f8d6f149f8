package PrileZo;

/**
 * The row of a group of the engine: the rows registered under one key.
 */
public interface GroupRow extends BufferedRow {
}
