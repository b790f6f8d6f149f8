/*
 * Holds the item expressions of an IN list: evaluating it evaluates each item in order against the
 * same context and frame, and field collection gathers the fields of every item.
 */
package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of values of an IN condition.
 */
public class ListValue extends Expression {
    private final List<Expression> items;

    public ListValue(List<Expression> items) {
        this.items = items;
    }

    public List<Expression> getItems() {
        return items;
    }

    @Override
    public Object evaluate(EvaluationContext context, Frame frame) throws Exception {
        // The result keeps the items' order, and an empty item list gives an empty list.
        List<Object> values = new ArrayList<Object>();
        for (Expression e : items) values.add(e.evaluate(context, frame));
        return values;
    }

    @Override
    public void collectFields(List<FieldExpression> fields) {
        for (Expression e : items) e.collectFields(fields);
    }
}
