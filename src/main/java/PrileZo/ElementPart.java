package PrileZo;

/** An OBJECT IDENTIFIER held in a ContextElement (the curve of an ECPrivateKey). */
class ElementPart extends PrimitiveElement {
    ElementPart() {
        super(6);
    }
}
