package PrileZo;

/**
 * A context-specific [n] element: primitive (0x80 + n) with its own content bytes, or constructed
 * (0xA0 + n) around an OidElement.
 */
class ContextElement extends PrimitiveElement {
    private final OidElement part;

    ContextElement() {
        this(null);
    }

    ContextElement(OidElement part) {
        super(0x80);
        this.part = part;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    @Override
    protected int decodeContent(byte[] buffer, int start) {
        if (part == null) return super.decodeContent(buffer, start);
        return finishDecode(buffer, part.decode(buffer, start));
    }

    @Override
    public void encode(DerOutputStream out) {
        if (part != null) {
            DerOutputStream inner = new DerOutputStream();
            part.encode(inner);
            value = inner.toByteArray();
        }
        super.encode(out);
    }
}
