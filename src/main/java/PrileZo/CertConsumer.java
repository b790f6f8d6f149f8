package PrileZo;

/** Receives the certificates of a key store, one call each. */
interface CertConsumer {
    void accept(String pem, String subject, String algorithm, String issuer, boolean hasPrivateKey) throws Exception;
}
