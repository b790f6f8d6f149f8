package PrileZo;

/**
 * Error messages as NumberParser gives them.
 */
public class ErrorText extends NumberParser {
}
