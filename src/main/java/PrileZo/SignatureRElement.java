package PrileZo;

/** The first INTEGER of a DerSequence (r of an (r, s) signature). */
class SignatureRElement extends PrimitiveElement {
    SignatureRElement() {
        super(2);
    }
}
