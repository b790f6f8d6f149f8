package PrileZo;

/**
 * A constant argument of an aggregate (COUNT(*)'s 1, NTILE's n): standalone, with a name. Over a
 * row its value is the constant, an integral number as an Integer.
 */
public class ConstantExpression extends Expression {
    private final Literal constant;
    private final String name;

    /** The parent is not used. */
    public ConstantExpression(Literal constant, FilterOperator parent, String name) {
        this.constant = constant;
        this.name = name;
    }

    @Override
    public Value evaluate() {
        return constant.evaluate();
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public boolean isAggregateWithArg() {
        return true;
    }

    @Override
    public String getArgumentName() {
        return name;
    }

    @Override
    protected SqlValue computeValue(Row row) {
        String text = constant.getText();
        if (text != null && text.matches("-?\\d{1,9}")) return new ColumnBinding(Integer.valueOf(text), java.sql.Types.INTEGER);
        return ColumnBinding.of(ColumnBinding.typed(text, constant.getDataType()));
    }
}
