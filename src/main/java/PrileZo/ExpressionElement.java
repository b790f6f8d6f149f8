package PrileZo;

import java.util.List;

/**
 * A call of a window function: its name, arguments and alias, and its OVER clause's PARTITION BY
 * expressions and ORDER BY items.
 */
public class ExpressionElement extends FunctionCall {
    private final List<Expression> partitionBy;
    private final List<SortItem> orderBy;

    public ExpressionElement(String name, List<Expression> arguments, List<Expression> partitionBy, List<SortItem> orderBy) {
        super(name, arguments, null);
        this.partitionBy = partitionBy;
        this.orderBy = orderBy;
    }

    public List<Expression> getPartitionBy() {
        return partitionBy;
    }

    public List<SortItem> getOrderBy() {
        return orderBy;
    }

    @Override
    public void collectFields(List<FieldExpression> fields) {
        super.collectFields(fields);
        for (Expression e : partitionBy) e.collectFields(fields);
        for (SortItem s : orderBy) s.getExpression().collectFields(fields);
    }
}
