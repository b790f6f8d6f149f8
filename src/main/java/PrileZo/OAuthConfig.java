package PrileZo;

import java.security.interfaces.ECKey;
import java.util.Hashtable;

/**
 * The OAuth JWT bearer settings of a connection: the certificate (OAuthJWTCert, its type
 * OAuthJWTCertType, password and subject), issuer (the connected app's consumer key), subject
 * (the user name) and the audience (the login URL). The JWT algorithm follows the certificate's
 * key: RS256 for RSA, ES256/ES384/ES512 for an EC key on P-256/P-384/P-521.
 */
public class OAuthConfig {
    /** OAuthJWTCertType values, by their number. */
    private static final String[] CERT_TYPES = {"", "PFXFILE", "PFXBLOB", "JKSFILE", "JKSBLOB"};

    private final SalesforceConnection settings;
    private String algorithm;

    public OAuthConfig(SalesforceConnection settings) {
        this.settings = settings;
    }

    /** 1 PFXFILE, 2 PFXBLOB, 3 JKSFILE, 4 JKSBLOB; 0 for any other value. */
    public int getJwtCertType() {
        String type = settings.getProperty("OAuthJWTCertType");
        for (int i = 1; i < CERT_TYPES.length; i++) {
            if (CERT_TYPES[i].equalsIgnoreCase(type)) return i;
        }
        return 0;
    }

    /** Whether OAuthJWTCert holds the store itself (base64) rather than its path. */
    public boolean isBlob() {
        return getJwtCertType() % 2 == 0;
    }

    public String getJwtCertStore() {
        return settings.getProperty("OAuthJWTCert");
    }

    public String getJwtCertStorePassword() {
        return settings.getProperty("OAuthJWTCertPassword");
    }

    /** The subject of the certificate to use; "*" takes any. */
    public String getJwtCertAlias() {
        return settings.getProperty("OAuthJWTCertSubject");
    }

    public String getJwtAlgorithm() {
        if (algorithm == null) {
            algorithm = "RS256";
            try {
                byte[] store = isBlob() ? getJwtCertStore().getBytes() : java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(getJwtCertStore()));
                java.security.Key key = RsaSigner.loadKey(getJwtCertType(), store, getJwtCertStorePassword(), getJwtCertAlias(),
                    Strings.isNullOrEmpty(getJwtCertStorePassword()));
                if (key instanceof ECKey) {
                    int bits = ((ECKey) key).getParams().getCurve().getField().getFieldSize();
                    algorithm = bits > 384 ? "ES512" : bits > 256 ? "ES384" : "ES256";
                }
            } catch (Exception e) {
                // the signer reports what is wrong with the certificate
            }
        }
        return algorithm;
    }

    public Hashtable getJwtHeaders() {
        return new Hashtable();
    }

    public Hashtable getJwtClaims() {
        return new Hashtable();
    }

    /** Seconds the assertion is valid. */
    public int getJwtExpiration() {
        return 300;
    }

    /** The issue time in seconds, or 0 for now. */
    public long getJwtTimestamp() {
        return 0;
    }

    public String getJwtIssuer() {
        return settings.getProperty("OAuthJWTIssuer");
    }

    public String getJwtScope() {
        return "";
    }

    public String getJwtAudience() {
        return settings.getLoginUrl();
    }

    public String getJwtSubject() {
        return settings.getProperty("OAuthJWTSubject");
    }

    public SalesforceConnection getSettings() {
        return settings;
    }
}
