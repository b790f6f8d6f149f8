package PrileZo;

/** The first INTEGER of a DerSequence (r of an (r, s) signature). */
class TagElement extends PrimitiveElement {
    TagElement() {
        super(2);
    }
}
