package PrileZo;

/**
 * An EC, Ed25519 or Ed448 private key read from PKCS#8: its encoding, its JCA algorithm name and the
 * key as the library's EcKeyPair (with the public key derived when the encoding lacks it).
 */
class AsnEcKey {
    byte[] pkcs8;
    String algorithm;
    EcKeyPair keyPair;

    /** The key as an EcKeyPair, for EcSigner. */
    public EcKeyPair toKeyPair() {
        return keyPair;
    }
}
