package PrileZo;

/** A PKCS#12 PFX: the version, the authenticated safe (a ContentInfo) and the MAC, not checked. */
class PfxDocument extends DerModel {
    public BagWrapper authSafe = new BagWrapper();

    @Override
    protected void read(DerReader content) {
        content.readInt();
        authSafe.read(content.readElement());
    }
}
