package PrileZo;

import javax.crypto.Cipher;

/** A cipher handed out by a CryptoProvider: the JCA cipher it runs on. */
public class CryptoCipher {
    final Cipher cipher;

    CryptoCipher(Cipher cipher) {
        this.cipher = cipher;
    }
}
