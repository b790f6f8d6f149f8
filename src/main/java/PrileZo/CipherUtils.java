package PrileZo;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** One-shot cipher calls on a cipher from the current CryptoProvider. */
public class CipherUtils {
    /** Encrypts (or decrypts) data with a JCA transformation, key and IV (null for none). */
    public static byte[] transform(byte[] data, CipherKey key, boolean decrypt, String algorithm, byte[] iv) throws Exception {
        Cipher cipher = CryptoProvider.getProvider().createCipher(algorithm).cipher;
        cipher.init(decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(key.bytes, algorithm.split("/")[0]),
            iv == null ? null : new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
