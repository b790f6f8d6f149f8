package PrileZo;

/**
 * A SafeBag: its content is a certificate bag (CertBag), a shrouded key bag (PrivateKeyBag) or a
 * plain key bag (KeyBag); other bags are left empty. bagAttributes holds its attributes.
 */
class SafeBag extends DerModel {
    public ExplicitContent content = new ExplicitContent();
    public AttributeList bagAttributes = new AttributeList();

    @Override
    protected void read(DerReader reader) {
        String bagId = reader.readOid();
        DerReader inner = reader.readElement();
        DerModel bag = null;
        if (bagId.equals("1.2.840.113549.1.12.10.1.3")) bag = new CertBag();
        else if (bagId.equals("1.2.840.113549.1.12.10.1.2")) bag = new PrivateKeyBag();
        else if (bagId.equals("1.2.840.113549.1.12.10.1.1")) bag = new KeyBag();
        if (bag != null) {
            bag.read(inner.readElement());
            content.object = bag;
        }
        if (reader.hasMore()) {
            DerReader set = reader.readElement();
            while (set.hasMore()) {
                AttributeValue attribute = new AttributeValue();
                attribute.read(set.readElement());
                bagAttributes.elements.add(attribute);
            }
        }
    }
}
