package PrileZo;

/**
 * A ContentInfo: plain data (an OctetStringValue) or password-encrypted data (an
 * EncryptedData) in its content.
 */
class BagWrapper extends DerModel {
    public ExplicitContent content = new ExplicitContent();

    @Override
    protected void read(DerReader reader) {
        String contentType = reader.readOid();
        DerReader inner = reader.readElement();
        if (contentType.equals("1.2.840.113549.1.7.1")) {
            content.object = new OctetStringValue(inner.readOctetString());
        } else if (contentType.equals("1.2.840.113549.1.7.6")) {
            EncryptedData encrypted = new EncryptedData();
            encrypted.read(inner.readElement());
            content.object = encrypted;
        }
    }
}
