/*
 * Decodes a DER SEQUENCE into SafeBag objects, adding each to this Vector in the order read.
 */
package PrileZo;

import java.util.Vector;

/** A SafeContents: a SEQUENCE OF SafeBag. */
class SafeContents extends Vector<Object> {
    public void decode(byte[] encoded) {
        DerReader sequence = new DerReader(encoded).readElement();
        while (sequence.hasMore()) {
            SafeBag bag = new SafeBag();
            bag.read(sequence.readElement());
            add(bag);
        }
    }
}
