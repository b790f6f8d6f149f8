/*
 * Loads an EC private key from a key store into an EcKeyPair, which getPrivateKey returns
 * afterwards. The store can be given as a file path or as bytes. The With-Config variants first
 * pass their setting string to config, so UseInternalSecurityAPI can be switched on before the
 * load. When that flag is set and the type is 2 or below, the driver's Pkcs12Store reads the
 * store. Otherwise RsaSigner.loadKey reads it, and the key's scalar and curve are copied into a
 * new EcKeyPair.
 */
package PrileZo;

import java.security.interfaces.ECPrivateKey;

/**
 * The EC private key of a key store as the library's EcKeyPair: read by the JDK (see RsaSigner) or,
 * with "UseInternalSecurityAPI=true", by the driver's own Pkcs12Store.
 */
public class EcKeyStore extends FipsMode {
    private boolean internal;
    private EcKeyPair privateKey;

    public EcKeyStore() {
        super(null);
    }

    @Override
    protected String handleProperty(ConfigProperty property) {
        // A query returns the flag as text, and a set stores it and returns an empty string. Any
        // other property goes to the superclass.
        if (property.is("UseInternalSecurityAPI")) {
            if (property.isQuery()) return "" + internal;
            internal = property.boolValue();
            return "";
        }
        return super.handleProperty(property);
    }

    public void setKeyFromStore(int type, String path, String password, String subject) throws Exception {
        // Reads the whole file into memory and hands the bytes to setKeyFromBytes.
        setKeyFromBytes(type, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), password, subject);
    }

    public void setKeyFromStoreWithConfig(int type, String path, String password, String subject, String setting) throws Exception {
        config(setting);
        setKeyFromStore(type, path, password, subject);
    }

    public void setKeyFromBytes(int type, byte[] store, String password, String subject) throws Exception {
        // Only types 2 and below can use the internal reader. Higher types always go through
        // RsaSigner even when the flag is on.
        if (internal && type <= 2) {
            Pkcs12Store reader = new Pkcs12Store();
            // A null password is read as the empty string.
            reader.load(store, password == null ? "" : password);
            // The key of the last certificate that the subject names, as Pkcs12KeyStore.findAlias picks it.
            for (int i = 0; i < reader.certificates.size(); i++) {
                // Certificate i is paired with localKeyIds entry i, so both lists must be in the
                // same order.
                String name = ((Certificate) reader.certificates.get(i)).x509.getSubjectX500Principal().getName();
                String pem = reader.getPrivateKeyByLocalId((String) reader.localKeyIds.get(i));
                // Subjects match by case-normalized containment, or always when the subject is
                // "*". Entries with no key are skipped. Each later match replaces
                // reader.privateKey, so the last match wins.
                if (!pem.isEmpty() && (subject.equals("*") || SecurityUtil.normalizeCase(name).contains(SecurityUtil.normalizeCase(subject)))) {
                    reader.privateKey = new AsnEcKey();
                    SecurityUtil.loadKey(reader.privateKey, pem);
                }
            }
            reader.ensurePrivateKey();
            privateKey = reader.privateKey.toKeyPair();
            return;
        }
        // A key that is not EC fails this cast with ClassCastException.
        ECPrivateKey key = (ECPrivateKey) RsaSigner.loadKey(type, store, password, subject, false);
        privateKey = new EcKeyPair();
        privateKey.curveId = EcKeyData.curveIdOf(key.getParams());
        privateKey.privateKey = CurveParams.unsigned(key.getS());
        privateKey.computePublicKey();
    }

    public void setKeyFromBytesWithConfig(int type, byte[] store, String password, String subject, String setting) throws Exception {
        config(setting);
        setKeyFromBytes(type, store, password, subject);
    }

    public EcKeyPair getPrivateKey() {
        return privateKey;
    }
}
