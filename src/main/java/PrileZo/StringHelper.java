package PrileZo;

/**
 * The string comparisons of StringUtils, under a second name.
 */
public class StringHelper extends StringUtils {
}
