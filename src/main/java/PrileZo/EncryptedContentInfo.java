package PrileZo;

/** The content type, the encryption algorithm and the [0] encrypted content of an EncryptedData. */
class EncryptedContentInfo extends DerModel {
    public AlgorithmId algorithm = new AlgorithmId();
    public OctetStringValue encryptedContent = new OctetStringValue();

    @Override
    protected void read(DerReader content) {
        content.readOid();
        algorithm.read(content.readElement());
        encryptedContent.value = content.readOctetString();
    }
}
