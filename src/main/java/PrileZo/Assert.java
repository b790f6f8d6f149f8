package PrileZo;

/**
 * The name the join cursors give the engine's checks.
 */
public class Assert extends Assertions {
}
