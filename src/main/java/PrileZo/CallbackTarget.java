package PrileZo;

/**
 * Decides on the certificates a TLS connection meets and hears its status and errors.
 */
interface CallbackTarget {
    /** Sets accept[0]; it comes in as the JDK's own verdict. */
    void verifyCertificate(byte[] encodedCertificate, String hexThumbPrint, String hexPublicKeyHash, String hexTextSignature, boolean[] accept);

    void reportStatus(String value);

    void reportError(KeyStoreException e, Object encodedCertificate, Object hexThumbPrint);
}
