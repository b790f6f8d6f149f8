/*
 * Holds a primitive element's content bytes, copied out on decode and written back under the same
 * tag on encode.
 */
package PrileZo;

/** A primitive element: its tag and content bytes. */
class PrimitiveElement extends Asn1Element {
    public byte[] value = new byte[0];

    PrimitiveElement(int tag) {
        this.tag = tag;
    }

    @Override
    protected int decodeContent(byte[] buffer, int start) {
        // copyOfRange makes a separate array, so later changes to buffer leave value untouched.
        value = java.util.Arrays.copyOfRange(buffer, start, end);
        return finishDecode(buffer, end);
    }

    @Override
    public void encode(DerOutputStream out) {
        DerReader writer = new DerReader();
        writer.writeTagged(value, tag);
        out.write(writer.toByteArray());
    }
}
