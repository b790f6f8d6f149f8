package PrileZo;

/** An OBJECT IDENTIFIER held in a ContextElement (the curve of an ECPrivateKey). */
class OidElement extends PrimitiveElement {
    OidElement() {
        super(6);
    }
}
