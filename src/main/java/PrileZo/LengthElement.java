package PrileZo;

/** The second INTEGER of a DerSequence (s of an (r, s) signature). */
class LengthElement extends PrimitiveElement {
    LengthElement() {
        super(2);
    }
}
