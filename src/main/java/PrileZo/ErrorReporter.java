package PrileZo;

import java.util.ArrayList;

/**
 * The checks and reports of the SOQL builder: a node it cannot write goes into the errors list
 * (strict) or fails the statement; values are quoted the SOQL way.
 */
public class ErrorReporter {
    public static void report(ArrayList<Object> errors, Object node, String code, String message, boolean strict) throws QueryException {
        if (!strict) throw new QueryException(code, message);
        errors.add(node);
    }

    public static NodeList<TableAlias> getTables(SelectQuery query) {
        return AliasParser.getTables(query);
    }

    /** True when the comparison's column belongs to the joined table (by alias or name). */
    public static boolean isUnsupportedCriteria(String entity, Comparison comparison) {
        Expression left = comparison.getLeftExpression();
        return left instanceof FieldExpression && Strings.equalsValue(((FieldExpression) left).getTableAlias(), entity);
    }

    /** The tables defined by scripts (such as PickListValues) are views. */
    public static boolean isViewEntity(String entity) throws FunctionException {
        return entity != null && ScriptRegistry.forSalesforce().hasScript(entity + ".RSD");
    }

    public static boolean matchesRecordTypeJoin(JoinInfo join, TableInfo table, String primaryTable) {
        return Strings.equalsValue(join.entityName, table.getName());
    }

    /** A function of one column. */
    public static boolean isSimpleAggregate(FunctionExpression function) {
        return function.getArguments().size() == 1 && function.getArguments().get(0) instanceof FieldExpression;
    }

    /** The value as a SOQL string literal. */
    public static String quoteValue(String value, Operator operator) {
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
