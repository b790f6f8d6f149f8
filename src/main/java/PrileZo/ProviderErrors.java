package PrileZo;

/**
 * ErrorFactory under the name the statements call it by.
 */
public class ProviderErrors extends ErrorFactory {
}
