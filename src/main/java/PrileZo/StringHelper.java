package PrileZo;

/**
 * The string helpers of StringUtils under the name the aggregates call them by.
 */
public class StringHelper extends StringUtils {
}
