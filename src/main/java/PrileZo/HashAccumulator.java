package PrileZo;

import java.io.ByteArrayOutputStream;

/** Collects bytes and hands out a range of them. */
class HashAccumulator extends ByteArrayOutputStream {
    public byte[] getBytes(int offset, int length) {
        byte[] out = new byte[length];
        System.arraycopy(buf, offset, out, 0, length);
        return out;
    }
}
