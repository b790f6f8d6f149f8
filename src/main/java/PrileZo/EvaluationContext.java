package PrileZo;

import java.util.regex.Pattern;

/**
 * Compares the values of a row the way SOQL does: numbers as numbers, dates as points in time,
 * text without regard to case; a comparison with null holds only for IS and IS NOT.
 */
public class EvaluationContext {
    /** Where subqueries of the conditions run; null where there are none. */
    protected final DatabaseConnection database;

    public EvaluationContext(DatabaseConnection database) {
        this.database = database;
    }

    public DatabaseConnection getDatabase() {
        return database;
    }

    public EvaluationContext getComparer() {
        return this;
    }

    public boolean compare(Object left, Object right, Operator op) {
        if (op == Operator.IS) return left == null;
        if (op == Operator.IS_NOT) return left != null;
        if (left == null || right == null) return false;
        if (op == Operator.LIKE) {
            String regex = Pattern.quote(right.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(left.toString()).matches();
        }
        int c = compareValues(left.toString(), right.toString());
        switch (op) {
            case EQUAL: return c == 0;
            case NOT_EQUAL: return c != 0;
            case LESS: return c < 0;
            case LESS_EQUAL: return c <= 0;
            case GREATER: return c > 0;
            case GREATER_EQUAL: return c >= 0;
            default: throw new IllegalArgumentException("Operator " + op.getText());
        }
    }

    /** Compares two values of a row: NULL first, the rest as compareValues compares their text. */
    static int compareObjects(Object a, Object b) {
        return a == null || b == null ? (a == null ? (b == null ? 0 : -1) : 1) : compareValues(ColumnBinding.text(a), ColumnBinding.text(b));
    }

    static int compareValues(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            // not both numbers
        }
        if (a.matches("\\d{4}-\\d.*") && b.matches("\\d{4}-\\d.*")) {
            try {
                return DateTime.parse(a).compareTo(DateTime.parse(b));
            } catch (QueryException e) {
                // not both dates
            }
        }
        return a.compareToIgnoreCase(b);
    }
}
