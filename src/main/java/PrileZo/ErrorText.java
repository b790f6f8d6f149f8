package PrileZo;

/**
 * Error messages as Strings gives them.
 */
public class ErrorText extends Strings {
}
