package PrileZo;

/** A shrouded key bag, an EncryptedPrivateKeyInfo: the encryption algorithm and the encrypted key. */
class PrivateKeyBag extends DerModel {
    public AlgorithmId algorithm = new AlgorithmId();
    public OctetStringValue encryptedData = new OctetStringValue();

    @Override
    protected void read(DerReader content) {
        algorithm.read(content.readElement());
        encryptedData.value = content.readOctetString();
    }
}
