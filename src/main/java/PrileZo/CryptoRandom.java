package PrileZo;

import java.security.SecureRandom;

/** The random source handed out by a CryptoProvider. */
public class CryptoRandom extends RandomSource {
    CryptoRandom(SecureRandom random) {
        super(random);
    }
}
