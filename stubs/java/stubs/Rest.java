// Part of the stand-in for Salesforce (stubs/): the REST resources the driver reads (analytics
// reports computed from the org's records, limits, and the bodies of files). Not part of the driver.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stubs.Soap.Fault;

/** REST: /analytics/reports/{id}, /limits and /sobjects/{type}/{id}/{blob field}. */
@SuppressWarnings("unchecked")
public class Rest {
    private static final Pattern REPORT = Pattern.compile("/services/data/v[\\d.]+/analytics/reports/(\\w+)/?");
    private static final Pattern BLOB = Pattern.compile("/services/data/v[\\d.]+/sobjects/(\\w+)/(\\w+)/(\\w+)/?");
    /** Report filter operators and the SOQL they become. */
    private static final Map<String, String> OPERATORS = Map.of("equals", "=", "notEqual", "!=", "lessThan", "<", "greaterThan", ">",
            "lessOrEqual", "<=", "greaterOrEqual", ">=", "contains", "LIKE", "startsWith", "LIKE");
    private final StandIn standIn;
    private final Org org;

    Rest(StandIn standIn) {
        this.standIn = standIn;
        this.org = standIn.org;
    }

    void handle(HttpExchange x, String body) throws Exception {
        String user = standIn.bearer(x);
        String path = x.getRequestURI().getPath();
        Matcher report = REPORT.matcher(path);
        Matcher blob = BLOB.matcher(path);
        if (user == null) {
            json(x, 401, error("INVALID_SESSION_ID", "Session expired or invalid"));
        } else if (report.matches()) {
            report(x, user, report.group(1), x.getRequestMethod().equals("POST") ? body : null,
                    "true".equals(StandIn.form(x.getRequestURI().getRawQuery()).get("includeDetails")));
        } else if (path.matches("/services/data/v[\\d.]+/limits/?")) {
            limits(x);
        } else if (blob.matches() && org.object(blob.group(1)) != null && Org.field(org.object(blob.group(1)), blob.group(3)) != null
                && Org.field(org.object(blob.group(1)), blob.group(3)).get("type").equals("base64")) {
            Map<String, Object> r = org.record(blob.group(2));
            if (r == null || Org.deleted(r) || org.objectOf(blob.group(2)) != org.object(blob.group(1))) {
                json(x, 404, error("NOT_FOUND", "The requested resource does not exist"));
                return;
            }
            Object data = r.get(Org.field(org.object(blob.group(1)), blob.group(3)).get("name"));
            StandIn.send(x, 200, r.get("ContentType") == null ? "application/octet-stream" : (String) r.get("ContentType"),
                    data == null ? new byte[0] : Base64.getMimeDecoder().decode((String) data));
        } else {
            json(x, 404, error("NOT_FOUND", "The requested resource does not exist"));
        }
    }

    /** The error list of the REST APIs. */
    static List<Object> error(String code, String message) {
        return List.of(new java.util.TreeMap<>(Map.of("errorCode", code, "message", message)));
    }

    static void json(HttpExchange x, int status, Object body) throws java.io.IOException {
        StandIn.send(x, status, "application/json;charset=UTF-8", Json.write(body));
    }

    /**
     * Runs a report defined in the org file: its columns and filters (a POST's reportMetadata.reportFilters
     * replace them) become SOQL over the org; TABULAR gives the detail rows in factMap "T!T", SUMMARY
     * groups them by its grouping column. detailColumnInfo comes before factMap.
     */
    private void report(HttpExchange x, String user, String id, String post, boolean details) throws Exception {
        Map<String, Object> def = null;
        for (Map.Entry<String, Object> e : ((Map<String, Object>) org.root.get("reports")).entrySet()) {
            if (e.getKey().equals(id) || e.getKey().substring(0, 15).equals(id)) def = (Map<String, Object>) e.getValue();
        }
        if (def == null) {
            json(x, 404, error("NOT_FOUND", "The requested resource does not exist"));
            return;
        }
        Map<String, String> columns = (Map<String, String>) def.get("columns");
        List<Map<String, Object>> filters = (List<Map<String, Object>>) def.get("filters");
        if (post != null && !post.isBlank()) {
            Map<String, Object> metadata = (Map<String, Object>) ((Map<String, Object>) Json.parse(post)).get("reportMetadata");
            if (metadata != null && metadata.get("reportFilters") != null) filters = (List<Map<String, Object>>) metadata.get("reportFilters");
        }
        String grouping = (String) def.get("groupingColumn");
        StringBuilder soql = new StringBuilder("SELECT " + String.join(", ", columns.values()) + " FROM " + def.get("object"));
        Soql probe = new Soql(org, user, soql.toString());
        for (Map<String, Object> f : filters) {
            String column = (String) f.get("column");
            String operator = OPERATORS.get(f.get("operator"));
            // Only the eight operators in OPERATORS are taken, and any other gives 400 here,
            // whereas Salesforce reports also accept others such as notContain.
            if (!columns.containsKey(column) || operator == null) {
                json(x, 400, error("BAD_REQUEST", "The filter " + column + " " + f.get("operator") + " is not valid for this report"));
                return;
            }
            String field = columns.get(column);
            String type = Soql.type(probe.field(field));
            String value = String.valueOf(f.get("value"));
            if (operator.equals("LIKE")) value = (f.get("operator").equals("contains") ? "%" : "") + value + "%";
            boolean quoted = !type.matches("int|double|currency|percent|boolean|date|datetime");
            soql.append(soql.indexOf(" WHERE ") < 0 ? " WHERE " : " AND ").append(field).append(' ').append(operator).append(' ')
                    .append(quoted ? "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'" : value);
        }
        Soql q;
        try {
            q = new Soql(org, user, soql.toString());
        } catch (Fault e) {
            json(x, 400, error("BAD_REQUEST", e.getMessage()));
            return;
        }
        List<Object> rows = q.run(false, null);
        List<String> names = new ArrayList<>(columns.keySet());
        Map<String, Object> info = new LinkedHashMap<>();
        for (int i = 0; i < names.size(); i++) {
            info.put(names.get(i), map("dataType", q.items.get(i).field.get("type"), "label", Org.attr(q.items.get(i).field, "label")));
        }
        Map<String, Object> factMap = new LinkedHashMap<>();
        List<Object> groupings = new ArrayList<>();
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (Object row : rows) {
            List<Object> cells = new ArrayList<>();
            for (Soql.Item it : q.items) cells.add(cell(q.eval(it, row), (String) it.field.get("type")));
            String key = grouping == null ? "T" : String.valueOf(q.eval(q.items.get(names.indexOf(grouping)), row));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(map("dataCells", cells));
        }
        for (Map.Entry<String, List<Object>> g : groups.entrySet()) {
            if (grouping == null) continue;
            String key = Integer.toString(groupings.size());
            groupings.add(map("groupings", List.of(), "key", key, "label", g.getKey(), "value", g.getKey()));
            factMap.put(key + "!T", map("aggregates", List.of(map("label", Integer.toString(g.getValue().size()), "value", g.getValue().size())),
                    "rows", details ? g.getValue() : List.of()));
        }
        factMap.put("T!T", map("aggregates", List.of(map("label", Integer.toString(rows.size()), "value", rows.size())),
                "rows", details && grouping == null ? groups.getOrDefault("T", List.of()) : List.of()));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("attributes", map("reportId", id, "reportName", def.get("name"), "type", "Report"));
        // allData is always true and every matching row is returned, whereas the Salesforce
        // reports API returns at most 2000 detail rows and sets allData to false when there are
        // more.
        out.put("allData", true);
        out.put("hasDetailRows", details);
        out.put("reportMetadata", map("id", id, "name", def.get("name"), "reportFormat", grouping == null ? "TABULAR" : "SUMMARY",
                "detailColumns", names, "reportFilters", filters, "reportType", map("type", def.get("object") + "List", "label", def.get("object") + "s")));
        out.put("reportExtendedMetadata", map("aggregateColumnInfo", map("RowCount", map("dataType", "int", "label", "Record Count")),
                "detailColumnInfo", info, "groupingColumnInfo", grouping == null ? Map.of() : map(grouping, info.get(grouping))));
        out.put("factMap", factMap);
        out.put("groupingsAcross", map("groupings", List.of()));
        out.put("groupingsDown", map("groupings", groupings));
        json(x, 200, out);
    }

    /** A report cell: its label as the user sees it, and its value (currency as amount). */
    private static Map<String, Object> cell(Object v, String type) {
        if (v == null) return map("label", "-", "value", null);
        if (type.equals("currency")) {
            // The label always uses a dollar sign and this fixed pattern, whereas Salesforce
            // formats currency by the org's currency and the user's locale.
            return map("label", new DecimalFormat("$#,##0.00").format(((Number) v).doubleValue()), "value", map("amount", ((Number) v).doubleValue(), "currency", null));
        }
        if (v instanceof Number) return map("label", new DecimalFormat("#,##0.##").format(v), "value", v);
        // Dates are always labelled M/d/yyyy here, while Salesforce labels them in the user's
        // locale.
        if (type.equals("date")) return map("label", LocalDate.parse((String) v).format(DateTimeFormatter.ofPattern("M/d/yyyy")), "value", v);
        return map("label", v.toString(), "value", v);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    /** The org's limits: API calls of its sessions, bulk batches and query jobs, data and file storage used. */
    private void limits(HttpExchange x) throws java.io.IOException {
        long records = 0;
        long fileBytes = 0;
        for (Map<String, Object> o : org.objects.values()) {
            for (Map<String, Object> r : Org.records(o)) {
                records++;
                for (Map<String, Object> f : Org.fields(o)) {
                    if (f.get("type").equals("base64") && r.get(f.get("name")) != null) fileBytes += ((String) r.get(f.get("name"))).length() * 3L / 4;
                }
            }
        }
        long batches = standIn.bulk.batchCount.get();
        long queryJobs = standIn.bulk.queryJobCount.get();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("DailyApiRequests", map("Max", 15000, "Remaining", 15000 - standIn.apiCalls.get()));
        m.put("DailyBulkApiBatches", map("Max", 15000, "Remaining", 15000 - batches));
        m.put("DailyBulkV2QueryJobs", map("Max", 10000, "Remaining", 10000 - queryJobs));
        m.put("DataStorageMB", map("Max", 5, "Remaining", 5 - (records * 2048 + 1048575) / 1048576));
        m.put("FileStorageMB", map("Max", 20, "Remaining", 20 - (fileBytes + 1048575) / 1048576));
        json(x, 200, m);
    }
}
