package PrileZo;

/** The secret key of a CipherStream's cipher. */
public class CipherKey {
    final byte[] bytes;

    public CipherKey(byte[] bytes) {
        this.bytes = bytes.clone();
    }
}
