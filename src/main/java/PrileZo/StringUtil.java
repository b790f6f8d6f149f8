package PrileZo;

/**
 * The driver's string helpers (NumberParser), under a second name.
 */
public class StringUtil extends NumberParser {
}
