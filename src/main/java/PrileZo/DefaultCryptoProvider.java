package PrileZo;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The default crypto provider: the JDK's providers, then Bouncy Castle for what the JDK lacks.
 * Subclasses run on one named JCA provider, or refuse the algorithms FIPS 140 does not approve.
 */
class DefaultCryptoProvider extends CryptoProvider {
    static final Provider BOUNCY_CASTLE = new BouncyCastleProvider();

    /** The one provider to run on, or null for the JDK's and then Bouncy Castle. */
    protected final Provider provider;

    DefaultCryptoProvider() {
        this(null);
    }

    DefaultCryptoProvider(Provider provider) {
        this.provider = provider;
    }

    public String getName() {
        return provider == null ? "Default Crypto Provider" : provider.getName();
    }

    /** Whether this provider hands out the JCA algorithm (all do but the FIPS one). */
    protected boolean allows(String algorithm) {
        return true;
    }

    private interface Factory<T> {
        T create(String algorithm, Provider provider) throws Exception;
    }

    private <T> T lookup(String algorithm, Factory<T> factory) {
        if (!allows(algorithm)) {
            throw new CryptoException(4001, algorithm + " is not supported in FIPS compliant mode.");
        }
        try {
            return factory.create(algorithm, provider);
        } catch (Exception e) {
            if (provider == null && !(this instanceof FipsCryptoProvider)) {
                try {
                    return factory.create(algorithm, BOUNCY_CASTLE);
                } catch (Exception ignored) {
                    // reported below with the JDK's error
                }
            }
            throw new CryptoException(101, "Unsupported algorithm " + algorithm + ": " + KeyStoreException.describe(e));
        }
    }

    /** A hash name as the library writes it ("SHA256", "sha-1", "MD5") in its JCA form. */
    static String hashName(String name) {
        String n = name.toUpperCase().replace("-", "").replace("_", "");
        if (n.matches("SHA3\\d{3}.*")) return "SHA3-" + n.substring(4);
        if (n.startsWith("SHA") && !n.contains("WITH")) return "SHA-" + n.substring(3);
        return n;
    }

    public CryptoCipher createCipher(String name) {
        return new CryptoCipher(lookup(name, (a, p) -> p == null ? Cipher.getInstance(a) : Cipher.getInstance(a, p)));
    }

    public CryptoHash createHash(String algorithm) {
        return new CryptoHash(this.<MessageDigest>lookup(hashName(algorithm),
            (a, p) -> p == null ? MessageDigest.getInstance(a) : MessageDigest.getInstance(a, p)));
    }

    public CryptoHash createHmac(String algorithm) {
        String name = "Hmac" + hashName(algorithm.toUpperCase().replace("HMAC", "")).replace("SHA-", "SHA");
        return new CryptoHash(this.<Mac>lookup(name, (a, p) -> p == null ? Mac.getInstance(a) : Mac.getInstance(a, p)));
    }

    public CryptoKeyStore createKeyStore(String storeType) {
        return new CryptoKeyStore(lookup(storeType, (a, p) -> p == null ? KeyStore.getInstance(a) : KeyStore.getInstance(a, p)));
    }

    /** A random source; a null name gives the provider's default. */
    public CryptoRandom createRandom(String name) {
        if (name == null && provider == null) return new CryptoRandom(new SecureRandom());
        String algorithm = name != null ? name : provider.getService("SecureRandom", "DEFAULT") != null ? "DEFAULT" : "DRBG";
        return new CryptoRandom(lookup(algorithm,
            (a, p) -> p == null ? SecureRandom.getInstance(a) : SecureRandom.getInstance(a, p)));
    }

    public CryptoSignature createSignature(String algorithm) {
        return new CryptoSignature(lookup(algorithm, (a, p) -> p == null ? Signature.getInstance(a) : Signature.getInstance(a, p)));
    }
}
