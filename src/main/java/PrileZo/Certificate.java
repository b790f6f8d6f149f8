/*
 * Turns DER bytes into an X509Certificate through the JDK's X.509 CertificateFactory and keeps it
 * in the field; any failure becomes a KeyStoreException with code 270 and the cause's description.
 */
package PrileZo;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** An X.509 certificate read from its DER encoding. */
class Certificate {
    X509Certificate x509;

    public void decode(byte[] encoded) {
        try {
            x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        } catch (Exception e) {
            throw new KeyStoreException(e, 270, "Cannot read certificate: " + KeyStoreException.describe(e));
        }
    }
}
