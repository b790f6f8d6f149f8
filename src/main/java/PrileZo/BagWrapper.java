package PrileZo;

/**
 * A ContentInfo: plain data (an OctetStringValue) or password-encrypted data (a
 * CompositeMessageCodec) in its content.
 */
class BagWrapper extends DerModel {
    public OidField contentType = new OidField();
    public ExplicitContent content = new ExplicitContent();

    @Override
    protected void read(DerReader reader) {
        contentType.value = reader.readOid();
        DerReader inner = reader.readElement();
        if (contentType.value.equals("1.2.840.113549.1.7.1")) {
            content.object = new OctetStringValue(inner.readOctetString());
        } else if (contentType.value.equals("1.2.840.113549.1.7.6")) {
            CompositeMessageCodec encrypted = new CompositeMessageCodec();
            encrypted.read(inner.readElement());
            content.object = encrypted;
        }
    }
}
