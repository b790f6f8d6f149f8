/*
 * parse splits the text once into the object, the top-level select items and two flags; getColumns
 * maps each item to a column through the resolver, and buildQuery strips ALL ROWS before sending.
 * Keyword search ignores quoted text and parenthesized subqueries, so their SELECT or FROM cannot
 * cut the outer query.
 */
package PrileZo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the projection of a SOQL query passed through as it is: the object after FROM, the
 * items of its SELECT (fields, relationship paths, functions with their aliases) and ALL ROWS,
 * and gives the result columns with their types from the describe.
 */
public class ProjectionParser {
    /**
     * Greedy (.*) runs to the last closing parenthesis, and an optional trailing word is the
     * alias, with or without AS; e.g. COUNT(Id) total gives COUNT, Id and total.
     */
    private static final Pattern FUNCTION = Pattern.compile("(?s)(\\w+)\\s*\\((.*)\\)\\s*(?:(?i:AS)\\s+)?(\\w+)?");
    private static final Pattern FIELD = Pattern.compile("([\\w.]+)(?:\\s+(\\w+))?");
    private static final Pattern ALL_ROWS = Pattern.compile("(?is)(.*?)\\s+ALL\\s+ROWS\\s*;?\\s*");
    private static final String AGGREGATES = " COUNT COUNT_DISTINCT SUM AVG MIN MAX ";

    public ParsedProjection parse(String soql) throws QueryException {
        int select = find(soql, "SELECT", 0);
        // The search starts past SELECT's six letters; when SELECT is absent, FROM is not searched
        // and the query is refused below.
        int from = select < 0 ? -1 : find(soql, "FROM", select + 6);
        if (from < 0) throw new QueryException("SOQL", "The query has no SELECT ... FROM: " + soql);
        List<String> items = new ArrayList<String>();
        String list = soql.substring(select + 6, from);
        int start = 0;
        // The loop runs one step past the end, treating it as a comma so the last item is added;
        // commas inside parentheses don't split, e.g. "Id, COUNT(a,b)" gives two items.
        for (int i = 0, depth = 0; i <= list.length(); i++) {
            char c = i < list.length() ? list.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                items.add(list.substring(start, i).trim());
                start = i + 1;
            }
        }
        Matcher object = Pattern.compile("\\s*([\\w.]+)").matcher(soql.substring(from + 4));
        if (!object.lookingAt()) throw new QueryException("SOQL", "The query names no object after FROM: " + soql);
        // find returns -1 or a position at or after from, so > 0 tests only that GROUP appears
        // after FROM.
        return new ParsedProjection(object.group(1), items, ALL_ROWS.matcher(soql).matches(), find(soql, "GROUP", from) > 0);
    }

    /** The position of the keyword outside strings and parentheses; -1 when absent. */
    private static int find(String soql, String word, int from) {
        int depth = 0;
        boolean quoted = false;
        for (int i = from; i < soql.length(); i++) {
            char c = soql.charAt(i);
            // A backslash skips the next character, so an escaped quote does not toggle quoting.
            if (c == '\\') {
                i++;
            } else if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted) {
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                // The match is case-insensitive and whole-word only: neither neighbour may be a
                // letter or digit, so FROM inside FromDate is ignored.
                if (depth == 0 && soql.regionMatches(true, i, word, 0, word.length()) && (i == 0 || !Character.isLetterOrDigit(soql.charAt(i - 1)))
                        && (i + word.length() == soql.length() || !Character.isLetterOrDigit(soql.charAt(i + word.length())))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The result columns: an alias, else the field's path, else expr0, expr1, ... for aggregates. */
    public ArrayList<PassthroughColumn> getColumns(ParsedProjection projection, MetadataResolver resolver) {
        ArrayList<PassthroughColumn> columns = new ArrayList<PassthroughColumn>();
        int expressions = 0;
        for (String item : projection.getItems()) {
            Matcher f = FUNCTION.matcher(item);
            Matcher field = FIELD.matcher(item);
            // An item in parentheses is a subquery; its column is named after the word following
            // its FROM, and typed string.
            if (item.startsWith("(")) {
                Matcher from = Pattern.compile("(?i)FROM\\s+(\\w+)").matcher(item);
                columns.add(new PassthroughColumn(from.find() ? from.group(1) : item, "string", null, false));
            } else if (f.matches()) {
                String function = f.group(1).toUpperCase(Locale.ROOT);
                String argument = f.group(2).trim();
                Column info = argument.matches("[\\w.]+") ? resolver.resolve(projection.getObjectName(), argument) : null;
                String type = info == null ? "string" : info.getDataTypeName();
                boolean aggregate = AGGREGATES.contains(" " + function + " ") || function.startsWith("CALENDAR_") || function.startsWith("DAY_")
                        || function.startsWith("FISCAL_") || function.endsWith("_IN_DAY") || function.startsWith("WEEK_");
                // COUNT and COUNT_DISTINCT give int, SUM and AVG double, other date aggregates
                // int; MIN and MAX keep the field's type.
                if (function.startsWith("COUNT")) type = "int";
                else if (function.equals("SUM") || function.equals("AVG")) type = "double";
                else if (aggregate && !function.equals("MIN") && !function.equals("MAX")) type = "int";
                // Unaliased aggregates are numbered in order, e.g. COUNT(Id), MAX(Amount) gives
                // expr0 and expr1; a non-aggregate function keeps its argument as name.
                String name = f.group(3) != null ? f.group(3) : aggregate ? "expr" + expressions++ : argument;
                // Aggregates carry no field metadata; the last flag is set only for COUNT() with
                // an empty argument.
                columns.add(new PassthroughColumn(name, type, aggregate ? null : info, function.equals("COUNT") && argument.isEmpty()));
            } else if (field.matches()) {
                Column info = resolver.resolve(projection.getObjectName(), field.group(1));
                String name = field.group(2) != null ? field.group(2) : field.group(1);
                columns.add(new PassthroughColumn(name, info == null ? "string" : info.getDataTypeName(), info, false));
            } else {
                columns.add(new PassthroughColumn(item, "string", null, false));
            }
        }
        return columns;
    }

    /** The SOQL to send: ALL ROWS is taken off (the query runs as queryAll). The parameters are unused. */
    public String buildQuery(String soql, ParsedProjection projection, ParameterList parameters) {
        Matcher m = ALL_ROWS.matcher(soql);
        // group(1) is the text before ALL ROWS, so a trailing semicolon after it is dropped as
        // well.
        return m.matches() ? m.group(1) : soql;
    }

    public boolean usesQueryAll(ParsedProjection projection) {
        return projection.isAllRows();
    }
}
