package PrileZo;

import java.util.Vector;

/** The authenticated safe: a SEQUENCE OF ContentInfo (BagWrapper). */
class BagSequence extends Vector<Object> {
    public void decode(byte[] encoded) {
        DerReader sequence = new DerReader(encoded).readElement();
        while (sequence.hasMore()) {
            BagWrapper bag = new BagWrapper();
            bag.read(sequence.readElement());
            add(bag);
        }
    }
}
