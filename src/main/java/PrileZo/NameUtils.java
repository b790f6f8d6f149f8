package PrileZo;

/**
 * The name helpers of the string helper NumberParser, under the name some callers use.
 */
public class NameUtils extends NumberParser {
}
