package PrileZo;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Vector;

/**
 * A key store read by the driver itself (the "internal security API"): the loaded data, its
 * certificates (CertificateEntry) and what a store answers, with the certificate helpers.
 */
abstract class KeyStoreBase {
    protected String password = "";
    protected byte[] storeBytes;
    protected int storeType;
    protected Vector certificates = new Vector();
    /** The JCA provider for building keys, or null for the default ones. */
    protected java.security.Provider provider;

    public abstract void load(int type, byte[] storeData, String password);

    public abstract String findAlias(String subject, byte[] encodedCertificate);

    public abstract String getPemKey(String alias);

    public abstract boolean containsAlias(String alias);

    public abstract String getFriendlyName(String alias);

    public abstract int getKeyType();

    public abstract PrivateKey getPrivateKey(String alias);

    public abstract void listEntries(CertConsumer consumer) throws Exception;

    public abstract PublicKey getPublicKey(String subject, byte[] encodedCertificate);

    protected String getSubject(Certificate certificate) {
        return certificate.x509.getSubjectX500Principal().getName();
    }

    protected String getIssuer(Certificate certificate) {
        return certificate.x509.getIssuerX500Principal().getName();
    }

    protected String getAlgorithm(Certificate certificate) {
        return certificate.x509.getPublicKey().getAlgorithm();
    }

    protected byte[] getEncoded(Certificate certificate) {
        try {
            return certificate.x509.getEncoded();
        } catch (Exception e) {
            throw new KeyStoreException(e);
        }
    }

    protected PublicKey extractPublicKey(Certificate certificate) {
        return certificate.x509.getPublicKey();
    }
}
