package PrileZo;

/** The content bytes of an OCTET STRING (or of an INTEGER) field. */
class OctetStringValue {
    public byte[] value;

    OctetStringValue() {
    }

    OctetStringValue(byte[] value) {
        this.value = value;
    }
}
