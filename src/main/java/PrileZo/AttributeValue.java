package PrileZo;

import java.util.Vector;

/** A bag attribute: its type OID and its values. */
class AttributeValue extends DerModel {
    public OidField type = new OidField();
    public Vector<AlgorithmParams> values = new Vector<AlgorithmParams>();

    @Override
    protected void read(DerReader content) {
        type.value = content.readOid();
        DerReader set = content.readElement();
        while (set.hasMore()) values.add(AlgorithmParams.of(set.readRaw()));
    }
}
