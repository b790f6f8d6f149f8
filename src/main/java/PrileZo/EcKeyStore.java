package PrileZo;

import java.security.interfaces.ECPrivateKey;

/**
 * The EC private key of a key store as the library's EcKeyPair: read by the JDK (see RsaSigner) or,
 * with "UseInternalSecurityAPI=true", by the driver's own Pkcs12KeyStore.
 */
public class EcKeyStore extends FipsMode {
    private boolean internal;
    private EcKeyPair privateKey;

    public EcKeyStore() {
        super(null);
    }

    @Override
    protected String handleProperty(ConfigProperty property) {
        if (property.is("UseInternalSecurityAPI")) {
            if (property.isQuery()) return "" + internal;
            internal = property.boolValue();
            return "";
        }
        return super.handleProperty(property);
    }

    public void setKeyFromStore(int type, String path, String password, String subject) throws Exception {
        setKeyFromBytes(type, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), password, subject);
    }

    public void setKeyFromStoreWithConfig(int type, String path, String password, String subject, String setting) throws Exception {
        config(setting);
        setKeyFromStore(type, path, password, subject);
    }

    public void setKeyFromBytes(int type, byte[] store, String password, String subject) throws Exception {
        ECPrivateKey key = (ECPrivateKey) RsaSigner.loadKey(type, store, password, subject, internal);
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
