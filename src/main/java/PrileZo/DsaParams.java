package PrileZo;

/** The DSA domain parameters p, q and g. */
class DsaParams extends DerModel {
    public OctetStringValue p, q, g;

    @Override
    protected void read(DerReader content) {
        p = new OctetStringValue(content.readOctetString());
        q = new OctetStringValue(content.readOctetString());
        g = new OctetStringValue(content.readOctetString());
    }
}
