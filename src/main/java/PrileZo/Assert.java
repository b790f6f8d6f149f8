package PrileZo;

/**
 * The engine's checks (Assertions), under a second name.
 */
public class Assert extends Assertions {
}
