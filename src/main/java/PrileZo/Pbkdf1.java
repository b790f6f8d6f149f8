package PrileZo;

import java.nio.charset.StandardCharsets;

/**
 * Key and IV from a password by PBKDF1 (RFC 8018: the hash of password and salt, hashed again
 * iterations - 1 times), extended past one hash as OpenSSL's EVP_BytesToKey does: each further block
 * hashes the previous block before the password and salt.
 */
public class Pbkdf1 {
    private byte[] salt = new byte[0];
    private String algorithm = "MD5";
    private byte[] password = new byte[0];

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    /** The password, one byte a character as TextBuffer keeps it. */
    public void setPassword(String password) {
        this.password = password.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Fills key, then iv. */
    public void derive(int iterations, byte[] key, byte[] iv) {
        BufferedTransform hash = CipherFactory.createHash(algorithm);
        byte[] all = new byte[0], block = new byte[0];
        while (all.length < key.length + iv.length) {
            block = hash.process(CipherFactory.concat(CipherFactory.concat(block, password), salt));
            for (int i = 1; i < iterations; i++) block = hash.process(block);
            all = CipherFactory.concat(all, block);
        }
        System.arraycopy(all, 0, key, 0, key.length);
        System.arraycopy(all, key.length, iv, 0, iv.length);
    }
}
