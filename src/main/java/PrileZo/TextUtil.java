package PrileZo;

/**
 * The driver's string helpers (NumberParser), under a second name.
 */
public class TextUtil extends NumberParser {
}
