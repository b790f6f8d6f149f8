/*
 * Turns an optional SQL-style filter into report-filter JSON and then reads the report. The filter
 * is parsed as a condition and split into its AND terms. Each term must be a comparison on a
 * column; it becomes {column, operator, value}. The array is stored as the customReportPostData
 * input before ReportDataReader runs.
 */
package PrileZo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;

/**
 * The operation salesforceGetCustomReport: reads the report with ReportDataReader. A reportFilter
 * ("[WHERE] COLUMN op value AND ...", columns by their report names) becomes the report filters
 * of the post data (customReportPostData) that the reader sends.
 */
public class CustomReportOperation implements RequestOperation {
    /**
     * Pairs of an engine operator name and its report operator, read two words at a time.
     */
    private static final String OPERATORS = "EQUAL equals NOT_EQUAL notEqual LESS lessThan LESS_EQUAL lessOrEqual GREATER greaterThan"
            + " GREATER_EQUAL greaterOrEqual";

    @Override
    public void execute(StatementContext context) throws QueryException {
        String filter = context.getString("reportFilter");
        if (!Strings.isNullOrEmpty(filter)) {
            // A leading "WHERE" plus whitespace is removed case-insensitively before parsing.
            List<Criteria> terms = SourceContext.conjuncts(new SqlParser(filter.trim().replaceFirst("(?i)^WHERE\\s", ""), context).parseCondition());
            JsonArray filters = new JsonArray();
            for (Criteria term : terms) {
                Comparison c = term instanceof Comparison ? (Comparison) term : null;
                String[] ops = OPERATORS.split(" ");
                String operator = null;
                // Scans every pair and keeps the match. A term that is not a Comparison leaves
                // operator null.
                for (int i = 0; c != null && i < ops.length; i += 2) operator = ops[i].equals(c.getOperator().name()) ? ops[i + 1] : operator;
                String value = c == null ? null : c.getRightExpression().toText(null);
                // A leading % means contains, otherwise startsWith, and every % is removed. So
                // 'Acme%' becomes startsWith Acme and '%Acme%' becomes contains Acme.
                if (c != null && c.getOperator() == Operator.LIKE) {
                    operator = value.startsWith("%") ? "contains" : "startsWith";
                    value = value.replace("%", "");
                }
                // One unmappable term refuses the whole filter. A null operator short-circuits
                // before c is dereferenced.
                if (operator == null || c.getColumnName() == null) throw new QueryException("", "The report filter cannot hold: " + filter);
                JsonObject f = new JsonObject();
                f.addProperty("column", c.getColumnName());
                f.addProperty("operator", operator);
                f.addProperty("value", value);
                filters.add(f);
            }
            JsonObject metadata = new JsonObject();
            metadata.add("reportFilters", filters);
            JsonObject post = new JsonObject();
            post.add("reportMetadata", metadata);
            context.getInput().setValue("customReportPostData", post.toString());
        }
        // Runs whether or not a filter was given.
        new ReportDataReader().execute(context);
    }
}
