package PrileZo;

import java.io.ByteArrayOutputStream;

/** A ByteArrayOutputStream that appends whole arrays without an IOException. */
public class ByteBuilder extends ByteArrayOutputStream {
    public void append(byte[] value) {
        write(value, 0, value.length);
    }
}
