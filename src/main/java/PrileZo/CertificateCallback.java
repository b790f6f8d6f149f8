package PrileZo;

/**
 * Receives what the TLS layer sees of a certificate: its bytes, hex SHA-1 thumbprint, hex SHA-1
 * hash of its public key and hex signature. The callee sets accept[0] to take or refuse it.
 */
interface CertificateCallback {
    void onServerCertificate(byte[] encodedCertificate, String hexThumbPrint, String hexPublicKeyHash, String hexTextSignature, boolean[] accept);

    void onClientCertificate(byte[] encodedCertificate, String hexThumbPrint, String hexPublicKeyHash, String hexTextSignature, boolean[] accept);

    void onStatus(String value);

    void onError(KeyStoreException e, Object encodedCertificate, Object hexThumbPrint);
}
