package PrileZo;

/** The version INTEGER of a TaggedSequence. */
class VersionElement extends PrimitiveElement {
    VersionElement() {
        super(2);
    }
}
