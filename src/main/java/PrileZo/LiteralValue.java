package PrileZo;

/**
 * A literal typed by the column it stands for (the SOQL builder treats it like any literal). As
 * the value of a result column it has its column's java.sql type.
 */
public class LiteralValue extends Literal implements ValueExpression {
    public static final LiteralValue NULL_VALUE = new LiteralValue(null, null, java.sql.Types.NULL, false);
    private final int sqlType;

    /** The value and the text it is written as; the flag is not used. */
    public LiteralValue(Object value, String literal, int sqlType, boolean flag) {
        super(value == null ? DataType.NULL : value instanceof Number ? DataType.NUMBER : DataType.STRING, value == null ? null : ColumnBinding.text(value));
        this.sqlType = sqlType;
    }

    @Override
    public int getType() {
        return sqlType;
    }

    @Override
    public boolean isNull() {
        return evaluate().isNull();
    }

    @Override
    public String toString() {
        return getText();
    }
}
