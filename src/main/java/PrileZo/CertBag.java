package PrileZo;

/** A certificate bag: the certificate type OID and the [0] certificate (an OctetWrapper). */
class CertBag extends DerModel {
    public OidField certType = new OidField();
    public ExplicitContent certValue = new ExplicitContent();

    @Override
    protected void read(DerReader content) {
        certType.value = content.readOid();
        certValue.object = new OctetWrapper(content.readElement().readOctetString());
    }
}
