package PrileZo;

/**
 * A row handed to the engine's operators and handlers.
 */
public interface DataRow {
}
