package PrileZo;

/** The coded errors of the OAuth code, built as ErrorFactory builds them. */
public class OAuthErrors extends ErrorFactory {
}
