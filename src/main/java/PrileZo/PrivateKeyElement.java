package PrileZo;

/** The OCTET STRING of a TaggedSequence (the private key of an ECPrivateKey). */
class PrivateKeyElement extends PrimitiveElement {
    PrivateKeyElement() {
        super(4);
    }
}
