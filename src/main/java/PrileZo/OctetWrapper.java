package PrileZo;

/** The DER certificate inside a PKCS#12 certificate bag. */
class OctetWrapper extends OctetStringValue {
    OctetWrapper(byte[] value) {
        super(value);
    }
}
