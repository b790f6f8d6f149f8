package PrileZo;

/**
 * The coded errors the statements throw, built as ErrorFactory builds them.
 */
public class ProviderErrors extends ErrorFactory {
}
