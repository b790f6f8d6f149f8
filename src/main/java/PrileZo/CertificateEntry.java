package PrileZo;

/** A certificate of a key store with its alias (the local key id in hex) and friendly name. */
class CertificateEntry {
    public String alias = "";
    public String friendlyName = "";
    public Certificate certificate;

    CertificateEntry() {
    }

    CertificateEntry(Certificate certificate) {
        this.certificate = certificate;
    }
}
