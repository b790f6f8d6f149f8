/*
 * Writes a function call as NAME(arg, arg). Nested calls are written by recursing into them.
 */
package PrileZo;

import java.util.List;

/**
 * Writes a function over columns as SOQL, such as CALENDAR_YEAR(CreatedDate) or COUNT().
 */
public class AggregateFormulaBuilder {
    public void write(StringBuilder sb, FunctionExpression function) {
        sb.append(function.getFunctionName()).append('(');
        List<Expression> args = function.getArguments();
        for (int i = 0; i < args.size(); i++) {
            Expression e = args.get(i);
            // A "*" column argument is dropped, so COUNT(*) is written as COUNT().
            if (e instanceof FieldExpression && "*".equals(((FieldExpression) e).getColumnName())) continue;
            if (i > 0) sb.append(", ");
            if (e instanceof FieldExpression) {
                sb.append(((FieldExpression) e).getColumnName());
            } else if (e instanceof FunctionExpression) {
                // Nested function calls recurse, giving text such as CALENDAR_YEAR(CreatedDate)
                // inside an outer call's parentheses.
                write(sb, (FunctionExpression) e);
            } else {
                sb.append(e.toText(""));
            }
        }
        sb.append(')');
    }
}
