package PrileZo;

/**
 * The string helpers of NumberParser under the name the SOQL builder and the statement wrapper calls them by.
 */
public class StringUtil extends NumberParser {
}
