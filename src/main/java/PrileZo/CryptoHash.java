package PrileZo;

import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** A hash or HMAC handed out by a CryptoProvider, over the JCA MessageDigest or Mac it runs on. */
public class CryptoHash extends BufferedTransform {
    private final MessageDigest digest;
    private final Mac mac;

    CryptoHash(MessageDigest digest) {
        this.digest = digest;
        this.mac = null;
    }

    CryptoHash(Mac mac) {
        this.digest = null;
        this.mac = mac;
    }

    /** Sets the HMAC key. */
    public void setKey(byte[] key) {
        try {
            // an empty key is the same HMAC key as one zero byte (keys are padded with zeros)
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, mac.getAlgorithm()));
        } catch (Exception e) {
            throw new CryptoException(101, KeyStoreException.describe(e));
        }
    }

    @Override
    protected void update(byte[] input, int offset, int length) {
        if (mac != null) mac.update(input, offset, length);
        else digest.update(input, offset, length);
    }

    @Override
    protected byte[] complete() {
        return mac != null ? mac.doFinal() : digest.digest();
    }

    @Override
    public void reset() {
        if (mac != null) mac.reset();
        else digest.reset();
    }

    @Override
    public int getHashSize() {
        return 8 * (mac != null ? mac.getMacLength() : digest.getDigestLength());
    }
}
