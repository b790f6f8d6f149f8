package PrileZo;

import java.util.List;

/**
 * A SELECT used as a value: the right side of IN (SELECT ...). Salesforce runs it as a semi-join;
 * where it cannot, the driver runs the subquery and compares with the values of its rows.
 */
public class SubqueryExpression extends Expression {
    private final QuerySpecification query;
    private List<Expression> values;

    public SubqueryExpression(QuerySpecification query) {
        this.query = query;
    }

    public QuerySpecification getQuery() {
        return query;
    }

    /** The values of the subquery's first column, run once on the context's connection. */
    public List<Expression> getValues(EvaluationContext context) throws Exception {
        if (values == null) {
            ResultCursor cursor = context.getDatabase().open(query, null, 0);
            RowBuffer rows = new RowBuffer(new ConversionContext());
            try {
                rows.collectRows(cursor, new ConversionContext());
            } finally {
                cursor.close();
            }
            values = rows.getValues(0);
        }
        return values;
    }
}
