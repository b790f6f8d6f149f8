package PrileZo;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher that decrypts PKCS#12 data: "3des" or "rc2" from the current CryptoProvider, with
 * the mode (2 CBC, else ECB), padding (1 PKCS#5) and RC2 effective key bits set through
 * CipherFactory.
 */
class BlockCipher {
    final String name;
    int mode = 2;
    int padding = 1;
    int keyBits;
    private Cipher cipher;

    BlockCipher(String name) {
        this.name = name;
    }

    /** Sets up decryption with the key and IV; a two-key 3DES key is taken as K1 K2 K1. */
    public BlockCipher init(byte[] key, byte[] iv) throws Exception {
        boolean rc2 = name.equalsIgnoreCase("rc2");
        String algorithm = rc2 ? "RC2" : "DESede";
        cipher = CryptoProvider.getProvider().createCipher(algorithm + (mode == 2 ? "/CBC/NoPadding" : "/ECB/NoPadding")).cipher;
        if (!rc2 && key.length == 16) key = CipherFactory.concat(key, java.util.Arrays.copyOf(key, 8));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm),
            rc2 ? new RC2ParameterSpec(keyBits > 0 ? keyBits : 8 * key.length, iv) : new IvParameterSpec(iv));
        return this;
    }

    /**
     * Decrypts; PKCS#5 padding is taken off when it is sound, else the data comes back whole (a
     * wrong key gives data the readers then find malformed, and retry with the other password form).
     */
    public byte[] process(byte[] data, int offset, int length) throws Exception {
        byte[] out = cipher.doFinal(data, offset, length);
        int fill = out.length == 0 || padding != 1 ? 0 : out[out.length - 1] & 0xFF;
        for (int i = out.length - fill; fill > 0 && i < out.length; i++) {
            if (fill > 8 || out[i] != (byte) fill) return out;
        }
        return java.util.Arrays.copyOf(out, out.length - fill);
    }
}
