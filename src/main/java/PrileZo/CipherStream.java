package PrileZo;

/**
 * A stream encrypted by tasks: the data written to it is buffered, and a CipherTask transforms the
 * buffer with the stream's algorithm (a JCA transformation such as "AES/CBC/PKCS5Padding") and IV
 * and writes the result to the stream's output.
 */
public class CipherStream {
    private final ByteBuilder data = new ByteBuilder();
    private final ByteBuilder output = new ByteBuilder();
    private final String algorithm;
    private final byte[] iv;

    public CipherStream(String algorithm, byte[] iv) {
        this.algorithm = algorithm;
        this.iv = iv;
    }

    public void write(byte[] bytes) {
        data.append(bytes);
    }

    public byte[] getData() {
        return data.toByteArray();
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public byte[] getIv() {
        return iv;
    }

    public ByteBuilder getOutput() {
        return output;
    }
}
