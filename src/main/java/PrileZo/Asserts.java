package PrileZo;

/**
 * The name the aggregates give the engine's checks.
 */
public class Asserts extends Assertions {
}
