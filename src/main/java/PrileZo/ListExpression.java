package PrileZo;

import java.util.List;

/**
 * A function applied to a list of arguments, as a pushed filter writes it.
 */
public class ListExpression extends FunctionExpression {
    public ListExpression(String function, List<Expression> arguments) {
        super(function, arguments);
    }
}
