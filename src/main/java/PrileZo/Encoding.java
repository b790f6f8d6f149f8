package PrileZo;

/**
 * Text to bytes as CharSetUtil gives them.
 */
public class Encoding extends CharSetUtil {
}
