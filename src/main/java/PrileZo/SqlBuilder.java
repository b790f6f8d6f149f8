package PrileZo;

/**
 * Writes a condition the engine builds as SQL text the SELECT parser reads back: column paths,
 * string literals in quotes, lists in parentheses (a list of one item is the item), function
 * calls.
 */
public class SqlBuilder {
    private static final SqlBuilder INSTANCE = new SqlBuilder();

    public static SqlBuilder getInstance() {
        return INSTANCE;
    }

    public String toSql(Expression e) {
        if (e instanceof Comparison) {
            Comparison c = (Comparison) e;
            return toSql(c.getLeftExpression()) + " " + c.getOperatorText() + " " + toSql(c.getRightExpression());
        }
        if (e instanceof ExpressionList) {
            StringBuilder sql = new StringBuilder();
            for (Expression item : ((ExpressionList) e).getItems()) sql.append(sql.length() > 0 ? ", " : "").append(toSql(item));
            return ((ExpressionList) e).getItems().size() == 1 ? sql.toString() : "(" + sql + ")";
        }
        if (e instanceof FunctionExpression) {
            StringBuilder sql = new StringBuilder();
            for (Expression arg : ((FunctionExpression) e).getArguments()) sql.append(sql.length() > 0 ? ", " : "").append(toSql(arg));
            return ((FunctionExpression) e).getFunctionName() + "(" + sql + ")";
        }
        if (e instanceof FieldExpression) return ((FieldExpression) e).getColumnName();
        Value v = e.evaluate();
        return v.isNull() ? "NULL" : v.getType() == DataType.STRING ? "'" + v.asString("").replace("'", "''") + "'" : v.asString("");
    }
}
