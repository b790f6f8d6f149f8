package PrileZo;

/** A PKCS#7 EncryptedData: the version and the EncryptedContentInfo. */
class EncryptedData extends DerModel {
    public EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo();

    @Override
    protected void read(DerReader content) {
        content.readInt();
        encryptedContentInfo.read(content.readElement());
    }
}
