package PrileZo;

/** The DSA private value x, an INTEGER. */
class DsaPrivateValue extends DerModel {
    public byte[] value;

    @Override
    protected void read(DerReader content) {
        value = content.content();
    }
}
