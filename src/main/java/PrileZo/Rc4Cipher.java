/*
 * Decrypts a whole buffer with RC4, using the Cipher the current CryptoProvider creates for
 * ARCFOUR.
 */
package PrileZo;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** RC4 from the current CryptoProvider. */
class Rc4Cipher {
    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        Cipher cipher = CryptoProvider.getProvider().createCipher("ARCFOUR").cipher;
        // Each call creates and initializes its own cipher, so every decryption starts a new
        // keystream from the key.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return cipher.doFinal(data);
    }
}
