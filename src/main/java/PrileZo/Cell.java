package PrileZo;

import java.util.Objects;

/**
 * A value of a key: its kind (KeyUtil.Kind), flags and value. Cells are equal when their values
 * read the same as text, whatever their kinds, so keys of both sides of a join hash alike.
 */
public class Cell implements ValueExpression {
    private final int kind;
    private final int flags;
    private final Object value;

    public Cell(int kind, int flags, Object value) {
        this.kind = kind;
        this.flags = flags;
        this.value = value;
    }

    public int getKind() {
        return kind;
    }

    public int getFlags() {
        return flags;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Cell && Objects.equals(ColumnBinding.text(value), ColumnBinding.text(((Cell) other).value));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ColumnBinding.text(value));
    }
}
