// Part of the stand-in for Salesforce (stubs/): SOQL, parsed and checked against the org's describe
// and run over its records, for the partner API's query calls, the bulk jobs and the reports.
// Not part of the driver.
package stubs;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stubs.Soap.Fault;

/** One SOQL statement: SELECT, FROM, USING SCOPE, WHERE, GROUP BY, HAVING, ORDER BY, LIMIT, OFFSET. */
@SuppressWarnings("unchecked")
class Soql {
    private static final Pattern TOKEN = Pattern.compile("\\s*(?:'(?:[^'\\\\]|\\\\.)*'|\\d{4}-\\d\\d-\\d\\d(?:T\\d\\d:\\d\\d:\\d\\d(?:\\.\\d+)?(?:Z|[+-]\\d\\d:?\\d\\d))?"
            + "|\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|<=|>=|!=|<>|[=<>(),:-])");
    private static final String KEYWORDS = "(?i)SELECT|FROM|USING|WHERE|GROUP|HAVING|ORDER|LIMIT|OFFSET|WITH|FOR|AND|OR|NOT|IN|LIKE|INCLUDES|EXCLUDES|ASC|DESC|NULLS";
    private static final Object NULL = new Object();
    final Org org;
    final String user;
    private final List<String> toks;
    private int p;
    Map<String, Object> obj;
    String alias;
    private String scope;
    final List<Item> items = new ArrayList<>();
    private final List<Item> groupBy = new ArrayList<>();
    private final List<Object[]> orderBy = new ArrayList<>();
    private Predicate<Object> where;
    private Predicate<Object> having;
    private Integer limit;
    private Integer offset;
    boolean aggregate;
    boolean countOnly;
    private final Set<String> filtered = new HashSet<>();

    /** A selected, filtered or sorted expression: a field path, or an aggregate function of one. */
    static class Item {
        String fn;
        String[] path;
        Map<String, Object> field;
        String name;
    }

    Soql(Org org, String user, String text) throws Fault {
        this.org = org;
        this.user = user;
        toks = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < text.length() && !text.substring(at).isBlank()) {
            m.region(at, text.length());
            if (!m.lookingAt()) throw malformed("unexpected token: " + text.substring(at).trim().split("\\s")[0]);
            toks.add(m.group().trim());
            at = m.end();
        }
        parse(false);
    }

    /** A semi-join sub-query read from the outer statement's tokens. */
    private Soql(Soql outer) throws Fault {
        org = outer.org;
        user = outer.user;
        toks = outer.toks;
        p = outer.p;
        parse(true);
        outer.p = p;
    }

    static Fault malformed(String message) {
        return new Fault("sf:MALFORMED_QUERY", "MALFORMED_QUERY: " + message);
    }

    private static Fault invalidField(String message) {
        return new Fault("sf:INVALID_FIELD", "INVALID_FIELD: " + message);
    }

    private void parse(boolean sub) throws Fault {
        expect("SELECT");
        List<String[]> raw = new ArrayList<>();
        do {
            // A parent-to-child sub-query in the select list, such as (SELECT Id FROM Contacts),
            // is not read in this stub: its opening parenthesis is taken as a plain field, and the
            // query then fails as malformed when FROM is expected. Salesforce accepts such a
            // sub-query and nests the child records in each row.
            String t = next();
            if (accept("(")) {
                raw.add(new String[] {t.toUpperCase(), peek(")") ? null : next(), null});
                expect(")");
            } else {
                raw.add(new String[] {null, t, null});
            }
            raw.get(raw.size() - 1)[2] = alias();
        } while (accept(","));
        expect("FROM");
        String name = next();
        obj = org.object(name);
        if (obj == null || !Boolean.TRUE.equals(Org.objectAttr(obj, "queryable"))) {
            throw new Fault("sf:INVALID_TYPE", "INVALID_TYPE: sObject type '" + name + "' is not supported. If you are attempting to use a custom object,"
                    + " be sure to append the '__c' after the entity name. Please reference your WSDL or the describe call for the appropriate names.");
        }
        alias = alias();
        if (accept("USING")) {
            expect("SCOPE");
            scope = next().toLowerCase();
            if (!scope.matches("everything|mine|mine_and_my_groups|delegated|team|my_territory|my_team_territory")) throw malformed("unexpected token: " + scope);
        }
        int expr = 0;
        for (String[] r : raw) {
            Item it = r[0] == null ? field(r[1]) : function(r[0], r[1]);
            if (r[2] != null && it.fn == null) throw malformed("Only aggregate expressions use field aliasing");
            if (it.fn != null) it.name = r[2] != null ? r[2] : "expr" + expr++;
            aggregate |= it.fn != null;
            items.add(it);
        }
        if (accept("WHERE")) where = condition(false);
        if (accept("GROUP")) {
            expect("BY");
            do {
                // GROUP BY ROLLUP and GROUP BY CUBE are not parsed in this stub: the keyword is
                // looked up as a column and fails with INVALID_FIELD. Salesforce accepts both
                // forms and adds subtotal rows.
                Item g = field(next());
                if (!Org.is(g.field, "groupable")) throw invalidField("field '" + g.name + "' can not be grouped in a query call");
                groupBy.add(g);
            } while (accept(","));
            aggregate = true;
        }
        if (accept("HAVING")) having = condition(true);
        if (accept("ORDER")) {
            expect("BY");
            do {
                Item o = operand(aggregate);
                if (o.fn == null && !Org.is(o.field, "sortable")) throw invalidField("field '" + o.name + "' can not be sorted in a query call");
                boolean desc = accept("DESC");
                if (!desc) accept("ASC");
                boolean nullsLast = desc;
                if (accept("NULLS")) nullsLast = next().equalsIgnoreCase("LAST");
                orderBy.add(new Object[] {o, desc, nullsLast});
            } while (accept(","));
        }
        if (accept("LIMIT")) limit = integer();
        if (accept("OFFSET")) offset = integer();
        if (offset != null && offset > 2000) throw malformed("Maximum SOQL offset allowed is 2000");
        // A WITH clause such as WITH SECURITY_ENFORCED, or a trailing FOR VIEW, FOR REFERENCE or
        // FOR UPDATE, is never parsed here, so it fails as an unexpected token in this stub.
        // Salesforce accepts those clauses.
        if (sub ? !peek(")") : p < toks.size()) throw malformed("unexpected token: '" + (p < toks.size() ? toks.get(p) : "<EOF>") + "'");
        countOnly = items.size() == 1 && "COUNT".equals(items.get(0).fn) && items.get(0).path == null;
        aggregate &= !countOnly || !groupBy.isEmpty();
        for (Item it : items) {
            if ("COUNT".equals(it.fn) && it.path == null && !countOnly) throw malformed("COUNT() cannot be used with other fields");
            if (aggregate && !countOnly && it.fn == null && !grouped(it)) throw malformed("Field must be grouped or aggregated: " + it.name);
        }
        List<String> required = (List<String>) obj.get("requiredFilter");
        if (required != null && !required.stream().allMatch(f -> filtered.contains(f.toLowerCase()))) {
            throw malformed("Implementation restriction: " + obj.get("name") + ": a filter on each indexed column is required [" + String.join(",", required) + "]");
        }
    }

    private boolean grouped(Item it) {
        return groupBy.stream().anyMatch(g -> Arrays.equals(g.path, it.path));
    }

    private String next() throws Fault {
        if (p >= toks.size()) throw malformed("unexpected end of query");
        return toks.get(p++);
    }

    private int integer() throws Fault {
        String t = next();
        if (!t.matches("\\d{1,9}")) throw malformed("unexpected token: '" + t + "'");
        return Integer.parseInt(t);
    }

    private boolean peek(String t) {
        return p < toks.size() && toks.get(p).equalsIgnoreCase(t);
    }

    private boolean accept(String t) {
        if (!peek(t)) return false;
        p++;
        return true;
    }

    private void expect(String t) throws Fault {
        if (!accept(t)) throw malformed("unexpected token: '" + (p < toks.size() ? toks.get(p) : "<EOF>") + "', expecting " + t);
    }

    private String alias() {
        if (p < toks.size() && toks.get(p).matches("[A-Za-z_]\\w*") && !toks.get(p).matches(KEYWORDS)) return toks.get(p++);
        return null;
    }

    /** A field path (alias.Rel.Rel.Field), checked against the describe of each object on the way. */
    Item field(String raw) throws Fault {
        String[] parts = raw.split("\\.");
        int i = parts.length > 1 && parts[0].equalsIgnoreCase(alias) ? 1 : 0;
        List<Map<String, Object>> objects = List.of(obj);
        List<String> path = new ArrayList<>();
        for (; i < parts.length - 1; i++) {
            Map<String, Object> ref = null;
            for (Map<String, Object> o : objects) {
                if ((ref = Org.relationship(o, parts[i])) != null) break;
            }
            if (ref == null) {
                throw invalidField("Didn't understand relationship '" + parts[i] + "' in field path. If you are attempting to use a custom relationship,"
                        + " be sure to append the '__r' after the custom relationship name. Please reference your WSDL or the describe call for the appropriate names.");
            }
            path.add((String) ref.get("relationshipName"));
            objects = new ArrayList<>();
            for (Object to : (List<Object>) Org.attr(ref, "referenceTo")) {
                if (org.object((String) to) != null) objects.add(org.object((String) to));
            }
        }
        Map<String, Object> f = null;
        for (Map<String, Object> o : objects) {
            if ((f = Org.field(o, parts[i])) != null) break;
        }
        if (f == null) {
            throw invalidField("No such column '" + parts[i] + "' on entity '" + (objects.isEmpty() ? "" : objects.get(0).get("name"))
                    + "'. If you are attempting to use a custom field, be sure to append the '__c' after the custom field name. Please reference your WSDL or the describe call for the appropriate names.");
        }
        path.add((String) f.get("name"));
        Item it = new Item();
        it.path = path.toArray(new String[0]);
        it.field = f;
        it.name = (String) f.get("name");
        return it;
    }

    private Item function(String fn, String arg) throws Fault {
        // This stub knows only these six aggregate functions, so toLabel, FORMAT and date
        // functions such as CALENDAR_YEAR give Unknown function here. Salesforce accepts them.
        if (!fn.matches("COUNT|COUNT_DISTINCT|SUM|AVG|MIN|MAX")) throw malformed("Unknown function: " + fn);
        Item it = new Item();
        if (arg != null) {
            it = field(arg);
            String type = (String) it.field.get("type");
            if (fn.matches("SUM|AVG") && !type.matches("int|double|currency|percent") || !fn.startsWith("COUNT") && !Org.is(it.field, "aggregatable")) {
                throw invalidField("field " + it.name + " does not support aggregate operator " + fn);
            }
        } else if (!fn.equals("COUNT")) {
            throw malformed("unexpected token: ')'");
        }
        it.fn = fn;
        return it;
    }

    private Item operand(boolean functions) throws Fault {
        String t = next();
        if (!accept("(")) return field(t);
        if (!functions) throw malformed("Aggregate functions are not allowed here: " + t);
        Item it = function(t.toUpperCase(), peek(")") ? null : next());
        expect(")");
        return it;
    }

    /** The type that values of the expression compare as. */
    static String type(Item it) {
        if (it.fn == null || it.fn.matches("MIN|MAX")) return (String) it.field.get("type");
        return it.fn.startsWith("COUNT") ? "int" : "double";
    }

    /** Conditions joined by AND or by OR; mixing the two needs parentheses, as in SOQL. */
    private Predicate<Object> condition(boolean inHaving) throws Fault {
        Predicate<Object> c = unary(inHaving);
        String joint = null;
        while (peek("AND") || peek("OR")) {
            String op = next().toUpperCase();
            if (joint != null && !joint.equals(op)) throw malformed("unexpected token: '" + op + "'");
            joint = op;
            Predicate<Object> l = c;
            Predicate<Object> r = unary(inHaving);
            c = op.equals("AND") ? l.and(r) : l.or(r);
        }
        return c;
    }

    private Predicate<Object> unary(boolean inHaving) throws Fault {
        if (accept("NOT")) return unary(inHaving).negate();
        if (accept("(")) {
            Predicate<Object> c = condition(inHaving);
            expect(")");
            return c;
        }
        Item left = operand(inHaving);
        if (inHaving && left.fn == null && !grouped(left)) throw malformed("Field must be grouped or aggregated: " + left.name);
        if (!inHaving) {
            if (!Org.is(left.field, "filterable")) throw invalidField("field '" + left.name + "' can not be filtered in a query call");
            if (left.path.length == 1) filtered.add(left.name.toLowerCase());
        }
        String type = type(left);
        if (accept("NOT")) {
            expect("IN");
            return in(left, type).negate();
        }
        if (accept("IN")) return in(left, type);
        if (accept("LIKE")) {
            String t = next();
            if (!t.startsWith("'") || type.matches("id|reference|int|double|currency|percent|boolean|date|datetime")) {
                throw invalidField("invalid operator on field '" + left.name + "' of type " + type);
            }
            StringBuilder re = new StringBuilder();
            for (int i = 1; i < t.length() - 1; i++) {
                char c = t.charAt(i);
                re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c == '\\' ? t.charAt(++i) : c)));
            }
            Pattern pattern = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            return row -> {
                Object v = eval(left, row);
                return v != null && pattern.matcher(v.toString()).matches();
            };
        }
        if (peek("INCLUDES") || peek("EXCLUDES")) {
            boolean includes = next().equalsIgnoreCase("INCLUDES");
            if (!type.equals("multipicklist")) throw invalidField("includes or excludes operator only valid on multipicklist field");
            List<Set<String>> wanted = new ArrayList<>();
            expect("(");
            do {
                wanted.add(new HashSet<>(Arrays.asList(((String) literal(left, "multipicklist")).split(";"))));
            } while (accept(","));
            expect(")");
            return row -> {
                Object v = eval(left, row);
                Set<String> have = new HashSet<>(Arrays.asList(v == null ? new String[0] : v.toString().toLowerCase().split(";")));
                return wanted.stream().anyMatch(have::containsAll) == includes;
            };
        }
        String op = next();
        if (!op.matches("=|!=|<>|<|>|<=|>=")) throw malformed("unexpected token: '" + op + "'");
        Object value = literal(left, type);
        return row -> compare(norm(eval(left, row), type), op, value);
    }

    /** IN with a list of values or a semi-join sub-query selecting one id field. */
    private Predicate<Object> in(Item left, String type) throws Fault {
        expect("(");
        Set<Object> values = new HashSet<>();
        if (peek("SELECT")) {
            Soql sub = new Soql(this);
            if (sub.items.size() != 1 || sub.aggregate) throw malformed("Semi join sub-selects are only allowed to select one field");
            if (sub.obj == obj) throw malformed("The inner and outer selects should not be on the same object type");
            for (Object row : sub.run(false, null)) values.add(norm(sub.eval(sub.items.get(0), row), type));
        } else {
            do {
                values.add(literal(left, type));
            } while (accept(","));
        }
        expect(")");
        return row -> values.contains(norm(eval(left, row), type));
    }

    /** A literal of the field's type, normalized like the field's values; a date literal gives a range. */
    private Object literal(Item left, String type) throws Fault {
        String t = next();
        if (t.equalsIgnoreCase("null")) return NULL;
        boolean negative = t.equals("-");
        if (negative) t = next();
        String kind = t.startsWith("'") ? "string" : t.matches("\\d{4}-.*T.*") ? "datetime" : t.matches("\\d{4}-.*") ? "date"
                : Character.isDigit(t.charAt(0)) ? "number" : t.matches("(?i)true|false") ? "boolean" : "literal";
        String want = type.matches("int|double|currency|percent") ? "number" : type.matches("boolean|date|datetime") ? type : "string";
        if (kind.equals("literal") && want.startsWith("date")) return range(t.toUpperCase());
        if (!kind.equals(want)) {
            throw invalidField("value of filter criterion for field '" + left.name + "' must be of type " + want
                    + (want.equals("string") ? " and should be enclosed in quotes" : " and should not be enclosed in quotes"));
        }
        Object value = kind.equals("string") ? t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1") : negative ? "-" + t : t;
        if (type.matches("id|reference") && !value.toString().matches("[a-zA-Z0-9]{15}|[a-zA-Z0-9]{18}")) {
            throw new Fault("sf:INVALID_QUERY_FILTER_OPERATOR", "INVALID_QUERY_FILTER_OPERATOR: \ninvalid ID field: " + value);
        }
        return norm(value, type);
    }

    /** The range [start, end) in milliseconds of a date literal such as TODAY or LAST_N_DAYS:n. */
    private long[] range(String name) throws Fault {
        // Fiscal date literals such as THIS_FISCAL_QUARTER or LAST_FISCAL_YEAR are not in this
        // pattern, so they fail as unexpected tokens in this stub. Salesforce accepts them and
        // resolves them against the org's fiscal year settings.
        Matcher m = Pattern.compile("(LAST|NEXT)_N_(DAY|WEEK|MONTH|QUARTER|YEAR)S|N_(DAY|WEEK|MONTH|QUARTER|YEAR)S_AGO|(THIS|LAST|NEXT)_(WEEK|MONTH|QUARTER|YEAR)"
                + "|(LAST|NEXT)_90_DAYS|TODAY|YESTERDAY|TOMORROW").matcher(name);
        if (!m.matches()) throw malformed("unexpected token: '" + name + "'");
        int n = 0;
        if (name.contains("_N_") || name.endsWith("_AGO")) {
            expect(":");
            n = Integer.parseInt(next());
        }
        String unit = "DAY";
        int from;
        int to;
        if (m.group(1) != null) {
            unit = m.group(2);
            boolean days = unit.equals("DAY");
            from = m.group(1).equals("LAST") ? -n : 1;
            to = m.group(1).equals("LAST") ? (days ? 1 : 0) : n + 1;
        } else if (m.group(3) != null) {
            unit = m.group(3);
            from = -n;
            to = 1 - n;
        } else if (m.group(4) != null) {
            unit = m.group(5);
            from = m.group(4).equals("THIS") ? 0 : m.group(4).equals("LAST") ? -1 : 1;
            to = from + 1;
        } else if (m.group(6) != null) {
            from = m.group(6).equals("LAST") ? -90 : 1;
            to = m.group(6).equals("LAST") ? 1 : 91;
        } else {
            from = name.equals("TODAY") ? 0 : name.equals("YESTERDAY") ? -1 : 1;
            to = from + 1;
        }
        // This stub computes date literals from midnight UTC and starts each week on Sunday.
        // Salesforce evaluates them in the running user's time zone and takes the first day of the
        // week from the user's locale.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        LocalDate start = unit.equals("DAY") ? today : unit.equals("WEEK") ? today.minusDays(today.getDayOfWeek().getValue() % 7)
                : unit.equals("YEAR") ? today.withDayOfYear(1)
                : today.withDayOfMonth(1).withMonth(unit.equals("QUARTER") ? (today.getMonthValue() - 1) / 3 * 3 + 1 : today.getMonthValue());
        return new long[] {millis(start, unit, from), millis(start, unit, to)};
    }

    private static long millis(LocalDate start, String unit, int k) {
        LocalDate d = unit.equals("DAY") ? start.plusDays(k) : unit.equals("WEEK") ? start.plusWeeks(k) : unit.equals("MONTH") ? start.plusMonths(k)
                : unit.equals("QUARTER") ? start.plusMonths(3L * k) : start.plusYears(k);
        return d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /** A value as it compares for its type: numbers, booleans, milliseconds, 15-character ids, lower-case text. */
    static Object norm(Object v, String type) {
        if (v == null) return null;
        switch (type) {
            case "int": case "double": case "currency": case "percent":
                return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString());
            case "boolean": return v instanceof Boolean ? v : Boolean.valueOf(v.toString());
            case "date": case "datetime": return Org.millis(v.toString());
            case "id": case "reference": return v.toString().length() > 15 ? v.toString().substring(0, 15) : v.toString();
            default: return v.toString().toLowerCase();
        }
    }

    private static boolean compare(Object a, String op, Object value) {
        if (value instanceof long[]) {
            long[] r = (long[]) value;
            if (a == null) return op.matches("!=|<>");
            long v = (Long) a;
            switch (op) {
                case "=": return r[0] <= v && v < r[1];
                case "<": return v < r[0];
                case "<=": return v < r[1];
                case ">": return v >= r[1];
                case ">=": return v >= r[0];
                default: return v < r[0] || v >= r[1];
            }
        }
        if (value == NULL || a == null) {
            if (op.equals("=")) return a == null && value == NULL;
            return op.matches("!=|<>") && (a == null) != (value == NULL);
        }
        int c = ((Comparable<Object>) a).compareTo(value);
        switch (op) {
            case "=": return c == 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            default: return c != 0;
        }
    }

    /**
     * The rows: records (maps) or, for an aggregate query, groups (lists of records). queryAll also
     * sees deleted records; extra is a further filter on the records (PK chunking).
     */
    List<Object> run(boolean all, Predicate<Map<String, Object>> extra) {
        List<Map<String, Object>> records = new ArrayList<>();
        for (Map<String, Object> r : Org.records(obj)) {
            if (!all && Org.deleted(r) || extra != null && !extra.test(r)) continue;
            // In this stub only USING SCOPE mine narrows the records, keeping those whose OwnerId
            // is the running user. The scopes team, delegated, mine_and_my_groups and the
            // territory scopes are accepted and then ignored. Salesforce restricts the rows for
            // each of those scopes.
            if ("mine".equals(scope) && Org.field(obj, "OwnerId") != null && !user.equals(r.get("OwnerId"))) continue;
            if (where == null || where.test(r)) records.add(r);
        }
        List<Object> rows = new ArrayList<>();
        if (aggregate) {
            Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
            if (groupBy.isEmpty()) groups.put(List.of(), records);
            for (Map<String, Object> r : groupBy.isEmpty() ? List.<Map<String, Object>>of() : records) {
                List<Object> key = new ArrayList<>();
                for (Item g : groupBy) key.add(norm(get(r, g.path, 0), type(g)));
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
            for (List<Map<String, Object>> g : groups.values()) {
                if (having == null || having.test(g)) rows.add(g);
            }
        } else {
            rows.addAll(records);
        }
        Comparator<Object> order = (a, b) -> 0;
        for (Object[] o : orderBy) {
            Item it = (Item) o[0];
            boolean desc = (Boolean) o[1];
            boolean nullsLast = (Boolean) o[2];
            order = order.thenComparing((a, b) -> {
                Comparable<Object> x = (Comparable<Object>) norm(eval(it, a), type(it));
                Object y = norm(eval(it, b), type(it));
                if (x == null || y == null) return x == y ? 0 : (x == null) == nullsLast ? 1 : -1;
                return desc ? -x.compareTo(y) : x.compareTo(y);
            });
        }
        rows.sort(order);
        int from = Math.min(offset == null ? 0 : offset, rows.size());
        return new ArrayList<>(rows.subList(from, limit == null ? rows.size() : Math.min(rows.size(), from + limit)));
    }

    /** The value of an expression for a record or a group of records. */
    Object eval(Item it, Object row) {
        if (!(row instanceof List)) return get((Map<String, Object>) row, it.path, 0);
        List<Map<String, Object>> group = (List<Map<String, Object>>) row;
        if (it.fn == null) return group.isEmpty() ? null : get(group.get(0), it.path, 0);
        if (it.path == null) return (long) group.size();
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> r : group) {
            Object v = get(r, it.path, 0);
            if (v != null) values.add(v);
        }
        String type = (String) it.field.get("type");
        switch (it.fn) {
            case "COUNT": return (long) values.size();
            case "COUNT_DISTINCT": return values.stream().map(v -> norm(v, type)).distinct().count();
            case "SUM": case "AVG":
                if (values.isEmpty()) return null;
                double sum = values.stream().mapToDouble(v -> ((Number) v).doubleValue()).sum();
                return it.fn.equals("SUM") ? sum : sum / values.size();
            default:
                Comparator<Object> c = Comparator.comparing(v -> (Comparable<Object>) norm(v, type));
                return values.stream().max(it.fn.equals("MAX") ? c : c.reversed()).orElse(null);
        }
    }

    /** The value at a field path, following the references of each record on the way. */
    Object get(Map<String, Object> record, String[] path, int i) {
        if (record == null || i == path.length - 1) return record == null ? null : record.get(path[i]);
        return get(parent(record, path[i]), path, i + 1);
    }

    /** The live parent record reached through the named relationship; null when there is none. */
    Map<String, Object> parent(Map<String, Object> record, String relationship) {
        Map<String, Object> f = Org.relationship(org.objectOf((String) record.get("Id")), relationship);
        Map<String, Object> parent = f == null || record.get(f.get("name")) == null ? null : org.record((String) record.get(f.get("name")));
        return parent == null || Org.deleted(parent) ? null : parent;
    }

    /** A value as the API writes it: doubles as Java writes them, ints without a fraction. */
    static String text(Object v, String type) {
        if (v instanceof Number) return type.matches("double|currency|percent") ? Double.toString(((Number) v).doubleValue())
                : type.equals("int") ? Long.toString(((Number) v).longValue()) : v.toString();
        return v == null ? null : v.toString();
    }

    /** A row as the partner API's records element: an sObject with nested parents, or an AggregateResult. */
    String xml(Object row) {
        StringBuilder sb = new StringBuilder();
        if (aggregate) {
            sb.append("<records xsi:type=\"sf:AggregateResult\">");
            for (Item it : items) {
                String type = type(it);
                String xsd = type.equals("int") ? "xsd:int" : type.equals("double") ? "xsd:double" : ((String) Org.attr(it.field, "soapType")).replace("tns:ID", "xsd:string");
                leaf(sb, it.name, text(eval(it, row), type), xsd);
            }
        } else {
            sb.append("<records xsi:type=\"sf:sObject\">");
            List<String[]> paths = new ArrayList<>();
            for (Item it : items) paths.add(it.path);
            record(sb, (Map<String, Object>) row, paths, 0);
        }
        return sb.append("</records>").toString();
    }

    private void record(StringBuilder sb, Map<String, Object> r, List<String[]> paths, int d) {
        Map<String, Object> o = org.objectOf((String) r.get("Id"));
        sb.append("<sf:type>").append(o.get("name")).append("</sf:type>");
        leaf(sb, "Id", paths.stream().anyMatch(path -> path.length == d + 1 && path[d].equals("Id")) ? (String) r.get("Id") : null, null);
        Set<String> done = new HashSet<>();
        for (String[] path : paths) {
            String name = path[d];
            if (path.length == d + 1) {
                Map<String, Object> f = Org.field(o, name);
                leaf(sb, name, f == null ? null : text(r.get(name), (String) f.get("type")), null);
            } else if (done.add(name)) {
                Map<String, Object> parent = parent(r, name);
                if (parent == null) {
                    sb.append("<sf:").append(name).append(" xsi:nil=\"true\"/>");
                    continue;
                }
                List<String[]> below = new ArrayList<>();
                for (String[] q : paths) {
                    if (q.length > d + 1 && q[d].equals(name)) below.add(q);
                }
                sb.append("<sf:").append(name).append(" xsi:type=\"sf:sObject\">");
                record(sb, parent, below, d + 1);
                sb.append("</sf:").append(name).append('>');
            }
        }
    }

    private static void leaf(StringBuilder sb, String name, String value, String xsdType) {
        sb.append("<sf:").append(name);
        if (value == null) {
            sb.append(" xsi:nil=\"true\"/>");
        } else {
            sb.append(xsdType == null ? "" : " xsi:type=\"" + xsdType + "\"").append('>').append(Soap.escape(value)).append("</sf:").append(name).append('>');
        }
    }

    /** The values of a record row as text, one per selected field (bulk results and reports). */
    String[] cells(Object row) {
        String[] cells = new String[items.size()];
        for (int i = 0; i < cells.length; i++) cells[i] = text(eval(items.get(i), row), type(items.get(i)));
        return cells;
    }
}
