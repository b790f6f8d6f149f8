package PrileZo;

/**
 * The driver's string helpers (NumberParser), under a second name.
 */
public class ErrorMessages extends NumberParser {
}
