/*
 * Loads an RSA private key from a PKCS#12 or JKS store, read from a file or given as bytes, then
 * signs UTF-8 text with it. The store type picks the reader: with the internal flag, types 1 and 2
 * go to Pkcs12KeyStore, otherwise to a KeyStore from CryptoProvider, with even types decoded
 * first. The calls must come in order: a setKey method, setData, then sign, after which
 * getSignature returns the result.
 */
package PrileZo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * RSA signatures (PKCS#1 v1.5 with SHA-256/384/512) with a key from a key store: the JDK's PKCS#12
 * or JKS reader, or, with "UseInternalSecurityAPI=true", the driver's own Pkcs12KeyStore.
 * Store types: 1 PFX file, 2 PFX base64 text, 3 JKS file, 4 JKS base64 text.
 */
public class RsaSigner extends FipsMode {
    /**
     * Indexed by hashAlgorithm, so the default 2 gives SHA256withRSA and 4 gives SHA512withRSA; a
     * value outside 0 to 4 throws ArrayIndexOutOfBoundsException in sign.
     */
    private static final String[] HASHES = {"", "SHA1", "SHA256", "SHA384", "SHA512"};
    private int hashAlgorithm = 2;
    private boolean internal;
    private PrivateKey key;
    private byte[] data;
    private byte[] signature;

    public RsaSigner(Object notifier, Object originator) {
        super(originator);
    }

    /** 1 SHA-1, 2 SHA-256, 3 SHA-384, 4 SHA-512. */
    public void setHashAlgorithm(int hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    @Override
    protected String handleProperty(ConfigProperty property) {
        if (property.is("UseInternalSecurityAPI")) {
            // A query returns the current flag as text without changing it; setting it returns an
            // empty string.
            if (property.isQuery()) return "" + internal;
            internal = property.boolValue();
            return "";
        }
        return super.handleProperty(property);
    }

    public void setKeyFromStore(int type, String path, String password, String subject) throws Exception {
        setKeyFromBytes(type, Files.readAllBytes(Paths.get(path)), password, subject);
    }

    public void setKeyFromStoreWithConfig(int type, String path, String password, String subject, String setting) throws Exception {
        config(setting);
        setKeyFromStore(type, path, password, subject);
    }

    public void setKeyFromBytes(int type, byte[] store, String password, String subject) throws Exception {
        // The internal flag is read at this point, so UseInternalSecurityAPI must be set before
        // the key is loaded.
        key = (PrivateKey) loadKey(type, store, password, subject, internal);
    }

    public void setKeyFromBytesWithConfig(int type, byte[] store, String password, String subject, String setting) throws Exception {
        config(setting);
        setKeyFromBytes(type, store, password, subject);
    }

    /** The private key of the certificate whose subject contains subject ("*": the first). */
    static Key loadKey(int type, byte[] store, String password, String subject, boolean internal) throws Exception {
        // A null password becomes empty so that toCharArray and both readers get a value.
        password = password == null ? "" : password;
        if (internal && type <= 2) {
            Pkcs12KeyStore reader = new Pkcs12KeyStore(true);
            reader.load(type, store, password);
            return reader.getPrivateKey(reader.findAlias(subject, new byte[0]));
        }
        // Types 2 and 4 hold text, so their bytes go through CharsetUtils.decode before the key
        // store reads them.
        if (type % 2 == 0) store = CharsetUtils.decode(1, store);
        // Types 1 and 2 are read as PKCS12, 3 and 4 as JKS.
        KeyStore keyStore = CryptoProvider.getProvider().createKeyStore(type <= 2 ? "PKCS12" : "JKS").store;
        keyStore.load(new ByteArrayInputStream(store), password.toCharArray());
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
            // Only key entries qualify; "*" takes the first in the store's alias order, otherwise
            // the certificate's subject name must contain subject, both passed through
            // normalizeCase.
            if (keyStore.isKeyEntry(alias) && (subject.equals("*") || certificate != null && SecurityUtil.normalizeCase(
                    certificate.getSubjectX500Principal().getName()).contains(SecurityUtil.normalizeCase(subject)))) {
                // The store password also unlocks the key entry.
                return keyStore.getKey(alias, password.toCharArray());
            }
        }
        throw new KeyStoreException(289, "No private key for the certificate subject " + subject);
    }

    public void setData(String text) {
        data = text.getBytes(StandardCharsets.UTF_8);
    }

    public void sign() throws Exception {
        // A key and data must already be set: initSign fails on a null key.
        Signature signer = CryptoProvider.getProvider().createSignature(HASHES[hashAlgorithm] + "withRSA").signature;
        signer.initSign(key);
        signer.update(data);
        signature = signer.sign();
    }

    public byte[] getSignature() {
        return signature;
    }
}
