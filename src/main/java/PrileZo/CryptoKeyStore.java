package PrileZo;

import java.security.KeyStore;

/** A key store handed out by a CryptoProvider: the JCA KeyStore it runs on. */
public class CryptoKeyStore {
    final KeyStore store;

    CryptoKeyStore(KeyStore store) {
        this.store = store;
    }
}
