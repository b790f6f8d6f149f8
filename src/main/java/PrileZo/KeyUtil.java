package PrileZo;

/**
 * The kinds of key cells and their conversions: text, numbers, booleans, and dates, which a
 * pushed filter may write through a function (CONVERTIBLE).
 */
public final class KeyUtil {
    public enum Kind {
        STRING, NUMBER, BOOLEAN, CONVERTIBLE;

        public int code() {
            return ordinal();
        }
    }

    private KeyUtil() {
    }

    static int kindOf(DataType type) {
        if (type == DataType.NUMBER) return Kind.NUMBER.code();
        if (type == DataType.BOOLEAN) return Kind.BOOLEAN.code();
        return type == DataType.DATE || type == DataType.DATETIME ? Kind.CONVERTIBLE.code() : Kind.STRING.code();
    }

    /** An empty cell of the type's kind. */
    public static Cell createCell(DataType type, Scope context) {
        return new Cell(kindOf(type), 0, null);
    }

    /** The cell as one of the kind: a number read from text, text written from a number. */
    public static Cell convert(Cell cell, int kind, int flags, Scope context) {
        Object value = cell.getValue();
        if (value != null && kind != cell.getKind()) {
            value = kind == Kind.NUMBER.code() ? ColumnBinding.typed(ColumnBinding.text(value), DataType.NUMBER)
                    : kind == Kind.BOOLEAN.code() ? ColumnBinding.typed(ColumnBinding.text(value), DataType.BOOLEAN) : ColumnBinding.text(value);
        }
        return new Cell(kind, flags, value);
    }
}
