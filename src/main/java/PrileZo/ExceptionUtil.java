package PrileZo;

/**
 * The string helpers of NumberParser under the name the statement code calls them by.
 */
public class ExceptionUtil extends NumberParser {
}
