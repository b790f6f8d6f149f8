package PrileZo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the crypto objects by algorithm name.
 */
public class CipherFactory {

    /**
     * A message digest by name: MD5, SHA1, SHA256, SHA-512 and the other names the JDK knows.
     */
    public static BufferedTransform createDigest(String name) throws CryptoException {
        String algorithm = name.trim().toUpperCase().replaceFirst("^SHA(\\d+)$", "SHA-$1");
        try {
            return new BufferedTransform(MessageDigest.getInstance(algorithm));
        } catch(NoSuchAlgorithmException e) {
            throw new CryptoException(101, "Unsupported algorithm: " + name);
        }
    }
}
