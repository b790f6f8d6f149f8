package PrileZo;

import java.io.ByteArrayOutputStream;

/** Collects DER: elements are written in, and wrapInTag makes all written so far one element. */
class DerOutputStream {
    private byte[] data = new byte[0];

    public void write(byte[] bytes) {
        data = CipherFactory.concat(data, bytes);
    }

    public void wrapInTag(int tag) {
        DerReader out = new DerReader();
        out.writeTagged(data, tag);
        data = out.toByteArray();
    }

    public byte[] toByteArray() {
        return data;
    }
}
