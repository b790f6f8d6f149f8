package PrileZo;

/** ErrorFactory under the name the OAuth code uses. */
public class OAuthErrors extends ErrorFactory {
}
