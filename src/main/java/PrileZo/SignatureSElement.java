package PrileZo;

/** The second INTEGER of a DerSequence (s of an (r, s) signature). */
class SignatureSElement extends PrimitiveElement {
    SignatureSElement() {
        super(2);
    }
}
