package PrileZo;

/**
 * The types a result column goes by when it has no value: DEFAULT is text.
 */
public enum TypeCodes {
    DEFAULT(ValueKind.STRING);

    public final ValueKind type;

    TypeCodes(ValueKind type) {
        this.type = type;
    }
}
