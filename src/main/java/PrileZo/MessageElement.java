package PrileZo;

/** The OCTET STRING of a TaggedSequence (the private key of an ECPrivateKey). */
class MessageElement extends PrimitiveElement {
    MessageElement() {
        super(4);
    }
}
