package PrileZo;

/** The parameters of a PKCS#12 password-based encryption: salt and iteration count. */
class PbkdfParams extends DerModel {
    public OctetStringValue salt = new OctetStringValue();
    public IntField iterations = new IntField();

    @Override
    protected void read(DerReader content) {
        salt.value = content.readOctetString();
        iterations.value = content.readInt();
    }
}
