package PrileZo;

/**
 * The string helpers of NumberParser under the name the Bulk API 2.0 query calls them by.
 */
public class CommonUtil extends NumberParser {
}
