package PrileZo;

/**
 * The argument a window function without arguments (RANK()) runs over: a constant.
 */
public class ArgumentNode extends ConstantExpression {
    public ArgumentNode(Literal constant, FilterOperator parent, String name) {
        super(constant, parent, name);
    }
}
