package PrileZo;

/**
 * The string helpers of NumberParser under the name the SELECT operation calls them by.
 */
public class Utils extends NumberParser {
}
