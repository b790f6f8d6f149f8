package PrileZo;

/** The hash that EdDsaSigner.sign and verify take of the data before ECDSA: SHA-256. */
public class ScalarHasher {
    public byte[] hash(byte[] data) {
        return CipherFactory.createHash("SHA256").process(data);
    }
}
