package PrileZo;

/**
 * The driver's string helpers (Strings), under a second name.
 */
public class NameUtils extends Strings {
}
