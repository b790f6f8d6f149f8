package PrileZo;

import java.security.SecureRandom;

/** A source of random bytes, over the JCA SecureRandom it runs on. */
public class RandomSource {
    private final SecureRandom random;

    RandomSource(SecureRandom random) {
        this.random = random;
    }

    public void nextBytes(byte[] bytes) {
        random.nextBytes(bytes);
    }
}
