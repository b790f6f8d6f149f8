package PrileZo;

import java.util.Vector;

/** A SafeContents: a SEQUENCE OF SafeBag (Attribute). */
class AttributeSet extends Vector<Object> {
    public void decode(byte[] encoded) {
        DerReader sequence = new DerReader(encoded).readElement();
        while (sequence.hasMore()) {
            Attribute bag = new Attribute();
            bag.read(sequence.readElement());
            add(bag);
        }
    }
}
