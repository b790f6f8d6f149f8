package PrileZo;

/** Key data of one key type (3: EC) and the JCA keys built from it. */
abstract class KeyDataBase {
    public int keyType;
    public java.security.PublicKey publicKey;
    public java.security.PrivateKey privateKey;

    /** The key size in bits. */
    public abstract int getKeySize();
}
