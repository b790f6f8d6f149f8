package PrileZo;

/** An element of any type (algorithm parameters, attribute values): its tag and content. */
class AlgorithmParams {
    public int tag;
    public byte[] value;
    private byte[] encoded;

    static AlgorithmParams of(byte[] element) {
        AlgorithmParams params = new AlgorithmParams();
        params.encoded = element;
        params.tag = element[0] & 0xFF;
        params.value = new DerReader(element).readElement().content();
        return params;
    }

    /** The whole element. */
    public byte[] getEncoded() {
        return encoded;
    }
}
