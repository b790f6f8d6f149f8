package PrileZo;

import java.nio.charset.StandardCharsets;

/**
 * ECDSA signatures for JWS (ES256/384/512): the data's SHA-256/384/512 hash signed by the library's
 * EC engine (EdDsaSigner), as the raw r || s pair that JWS takes.
 */
public class EcSigner extends SignerBase {
    private static final String[] HASHES = {"", "SHA1", "SHA256", "SHA384", "SHA512"};
    private int hashAlgorithm = 2;
    private EcKeyPair privateKey;
    private byte[] data;
    private byte[] signature;

    /** 1 SHA-1, 2 SHA-256, 3 SHA-384, 4 SHA-512. */
    public void setHashAlgorithm(int hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public void setPrivateKey(EcKeyPair privateKey) {
        this.privateKey = privateKey;
    }

    public void setData(String text) {
        data = text.getBytes(StandardCharsets.UTF_8);
    }

    public void sign() {
        EdDsaSigner signer = new EdDsaSigner();
        signer.setMode(0);
        signer.setKeyParams(privateKey);
        signature = signer.signHash(CipherFactory.createHash(HASHES[hashAlgorithm]).process(data));
    }

    public byte[] getSignature() {
        return signature;
    }
}
