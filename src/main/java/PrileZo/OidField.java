package PrileZo;

/** An OBJECT IDENTIFIER field, in dotted form. */
class OidField {
    public String value = "";
}
