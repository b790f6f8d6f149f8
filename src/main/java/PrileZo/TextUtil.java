package PrileZo;

/**
 * The string helpers of the console writer; they are NumberParser's.
 */
public class TextUtil extends NumberParser {
}
