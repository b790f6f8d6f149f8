// Part of the stand-in for Salesforce (stubs/): the SOAP partner API calls the driver makes.
// Not part of the driver.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.StringReader;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Answers partner API calls: reads the envelope, checks the session, runs the call. */
@SuppressWarnings("unchecked")
public class Soap {
    static final String NS = "urn:partner.soap.sforce.com";
    /**
     * Only the attributes named in these lists reach describe results, and each is given even
     * where a default fills it in; Salesforce describe calls return many more attributes per
     * object, field and record type.
     */
    static final String[] GLOBAL = {"createable", "custom", "deletable", "keyPrefix", "label", "labelPlural", "name", "queryable", "updateable"};
    static final String[] FIELD = {"aggregatable", "calculated", "calculatedFormula", "createable", "custom", "defaultedOnCreate", "externalId",
            "filterable", "groupable", "idLookup", "label", "length", "name", "nillable", "picklistValues", "polymorphicForeignKey", "precision",
            "referenceTo", "relationshipName", "scale", "soapType", "sortable", "type", "updateable"};
    static final String[] RECORD_TYPE = {"available", "defaultRecordTypeMapping", "name", "recordTypeId", "developerName", "master"};
    private final StandIn standIn;
    private final Org org;
    /** Open query cursors: the records not yet sent and the batch size. */
    private final Map<String, Object[]> cursors = new ConcurrentHashMap<>();
    private final AtomicLong cursorIds = new AtomicLong(1000);

    Soap(StandIn standIn) {
        this.standIn = standIn;
        this.org = standIn.org;
    }

    void handle(HttpExchange x, String body) throws Exception {
        Document doc = parse(body);
        Element call = firstChild(firstChild(doc.getDocumentElement(), "Body"), null);
        String op = call.getLocalName();
        String version = x.getRequestURI().getPath().split("/")[4];
        try {
            String result = op.equals("login") ? login(call, version) : call(op, call, session(doc), doc);
            StandIn.send(x, 200, "text/xml; charset=utf-8", envelope(NS, "<" + op + "Response>" + result + "</" + op + "Response>"));
        } catch (Fault f) {
            fault(x, NS, f);
        }
    }

    static void fault(HttpExchange x, String ns, Fault f) throws java.io.IOException {
        StandIn.send(x, 500, "text/xml; charset=utf-8", envelope(ns, "<soapenv:Fault><faultcode>" + f.code
                + "</faultcode><faultstring>" + escape(f.getMessage()) + "</faultstring></soapenv:Fault>"));
    }

    private String call(String op, Element c, String user, Document doc) throws Fault {
        switch (op) {
            case "query": case "queryAll": return query(new Soql(org, user, text(c, "queryString")), op.equals("queryAll"), doc);
            case "queryMore": return queryMore(text(c, "queryLocator"));
            case "describeGlobal": {
                StringBuilder sb = new StringBuilder("<result><encoding>UTF-8</encoding><maxBatchSize>200</maxBatchSize>");
                for (Map<String, Object> o : org.objects.values()) xml(sb, "sobjects", attrs(o, GLOBAL, false));
                return sb.append("</result>").toString();
            }
            case "describeSObject": case "describeSObjects": {
                StringBuilder sb = new StringBuilder();
                for (Element e : children(c, "sObjectType")) sb.append(describe(e.getTextContent().trim()));
                return sb.toString();
            }
            case "describeLayout": return layout(text(c, "sObjectType"), children(c, "recordTypeIds"));
            case "create": case "update": case "upsert": {
                StringBuilder sb = new StringBuilder();
                for (Element e : children(c, "sObjects")) sb.append(save(op, sobject(e), text(c, "externalIDFieldName"), user));
                return sb.toString();
            }
            case "delete": case "undelete": {
                StringBuilder sb = new StringBuilder();
                for (Element e : children(c, "ids")) {
                    String id = e.getTextContent().trim();
                    try {
                        if (op.equals("delete")) org.delete(id, null);
                        else org.undelete(id);
                        sb.append(result(null, id, null));
                    } catch (Org.Err err) {
                        sb.append(result(null, id, err));
                    }
                }
                return sb.toString();
            }
            case "merge": {
                StringBuilder sb = new StringBuilder();
                for (Element e : children(c, "request")) sb.append(merge(e, user));
                return sb.toString();
            }
            case "convertLead": {
                StringBuilder sb = new StringBuilder();
                for (Element e : children(c, "leadConverts")) sb.append(convertLead(e, user));
                return sb.toString();
            }
            case "getDeleted": case "getUpdated": return changes(op.equals("getDeleted"), c);
            case "getUserInfo": {
                Map<String, Object> u = org.record(user);
                // The accessibility mode, currency, language, locale, time zone and user type are
                // fixed here for every user, whereas Salesforce returns each user's own settings.
                return "<result><accessibilityMode>false</accessibilityMode><currencySymbol>$</currencySymbol><orgDefaultCurrencyIsoCode>USD"
                        + "</orgDefaultCurrencyIsoCode><organizationId>" + org.organizationId + "</organizationId><organizationName>"
                        + escape((String) org.root.get("organizationName")) + "</organizationName><userEmail>" + escape((String) u.get("Email"))
                        + "</userEmail><userFullName>" + escape((String) u.get("Name")) + "</userFullName><userId>" + user + "</userId><userLanguage>en_US"
                        + "</userLanguage><userLocale>en_US</userLocale><userName>" + escape((String) u.get("Username")) + "</userName>"
                        + "<userTimeZone>GMT</userTimeZone><userType>Standard</userType></result>";
            }
            default:
                throw new Fault("sf:INVALID_OPERATION", "INVALID_OPERATION: No operation " + op);
        }
    }

    private String login(Element call, String version) throws Fault {
        String username = text(call, "username");
        String password = text(call, "password");
        Map<String, Object> login = org.login(username);
        if (login == null || !password.equals(login.get("password") + String.valueOf(login.getOrDefault("securityToken", "")))) {
            throw new Fault("sf:INVALID_LOGIN", "INVALID_LOGIN: Invalid username, password, security token; or user locked out.");
        }
        return "<result>" + sessionResult((String) login.get("userId"), version) + "</result>";
    }

    /** Opens a session for the user and gives the fields of a login result. */
    String sessionResult(String userId, String version) {
        String session = standIn.newSession(userId);
        // passwordExpired and sandbox are always false in this stub, while Salesforce reports the
        // actual state of the user's password and of the org.
        return "<metadataServerUrl>" + standIn.getUrl() + "/services/Soap/m/" + version + "/" + org.organizationId
                + "</metadataServerUrl><passwordExpired>false</passwordExpired><sandbox>false</sandbox>"
                + "<serverUrl>" + standIn.getUrl() + "/services/Soap/u/" + version + "/" + org.organizationId
                + "</serverUrl><sessionId>" + session + "</sessionId><userId>" + userId + "</userId>";
    }

    /** The user of the call's SessionHeader; a fault when the session is unknown. */
    String session(Document doc) throws Fault {
        Element header = firstChild(doc.getDocumentElement(), "Header");
        Element sh = header == null ? null : firstChild(header, "SessionHeader");
        String user = standIn.user(sh == null ? null : text(sh, "sessionId"));
        if (user == null) throw new Fault("sf:INVALID_SESSION_ID", "INVALID_SESSION_ID: Invalid Session ID found in SessionHeader: Illegal Session");
        return user;
    }

    /** The first page of a query; the rest waits behind a query locator, batchSize records a page. */
    private String query(Soql q, boolean all, Document doc) {
        List<Object> rows = q.run(all, null);
        if (q.countOnly) return "<result xsi:type=\"QueryResult\"><done>true</done><queryLocator xsi:nil=\"true\"/><size>" + rows.size() + "</size></result>";
        List<String> records = new ArrayList<>();
        for (Object row : rows) records.add(q.xml(row));
        Element header = firstChild(doc.getDocumentElement(), "Header");
        Element options = header == null ? null : firstChild(header, "QueryOptions");
        String size = options == null ? null : text(options, "batchSize");
        // A batchSize under 200 is honoured here down to 1, whereas Salesforce treats 200 as the
        // smallest batch size; the default of 500 and the cap of 2000 match it.
        int batch = size == null ? 500 : Math.max(1, Math.min(2000, Integer.parseInt(size.trim())));
        String id = "01g" + String.format("%012d", cursorIds.incrementAndGet()) + "AAA";
        cursors.put(id, new Object[] {records, batch});
        return page(id, 0);
    }

    private String queryMore(String locator) throws Fault {
        int dash = locator == null ? -1 : locator.lastIndexOf('-');
        if (dash < 0 || !cursors.containsKey(locator.substring(0, dash)) || !locator.substring(dash + 1).matches("\\d+")) {
            throw new Fault("sf:INVALID_QUERY_LOCATOR", "INVALID_QUERY_LOCATOR: invalid query locator");
        }
        return page(locator.substring(0, dash), Integer.parseInt(locator.substring(dash + 1)));
    }

    private String page(String id, int from) {
        List<String> records = (List<String>) cursors.get(id)[0];
        int to = Math.min(records.size(), from + (Integer) cursors.get(id)[1]);
        boolean done = to >= records.size();
        if (done) cursors.remove(id);
        StringBuilder sb = new StringBuilder("<result xsi:type=\"QueryResult\"><done>" + done + "</done>");
        sb.append(done ? "<queryLocator xsi:nil=\"true\"/>" : "<queryLocator>" + id + "-" + to + "</queryLocator>");
        for (String r : records.subList(Math.min(from, to), to)) sb.append(r);
        return sb.append("<size>").append(records.size()).append("</size></result>").toString();
    }

    private String describe(String name) throws Fault {
        Map<String, Object> o = org.object(name);
        if (o == null) throw new Fault("sf:INVALID_TYPE", "INVALID_TYPE: sObject type '" + name + "' is not supported.");
        Map<String, Object> d = attrs(o, GLOBAL, false);
        d.put("childRelationships", o.getOrDefault("childRelationships", List.of()));
        List<Object> fields = new ArrayList<>();
        for (Map<String, Object> f : Org.fields(o)) fields.add(attrs(f, FIELD, true));
        d.put("fields", fields);
        List<Object> types = new ArrayList<>();
        for (Map<String, Object> t : (List<Map<String, Object>>) o.getOrDefault("recordTypeInfos", List.of())) types.add(attrs(t, RECORD_TYPE, false));
        d.put("recordTypeInfos", types);
        StringBuilder sb = new StringBuilder();
        xml(sb, "result", d);
        return sb.toString();
    }

    /** describeLayout: a mapping for each record type asked for, with the picklist values it allows (all where it names none). */
    private String layout(String name, List<Element> ids) throws Fault {
        Map<String, Object> o = org.object(name);
        if (o == null) throw new Fault("sf:INVALID_TYPE", "INVALID_TYPE: sObject type '" + name + "' is not supported.");
        List<Object> mappings = new ArrayList<>();
        for (Element id : ids) {
            Map<String, Object> type = null;
            for (Map<String, Object> t : (List<Map<String, Object>>) o.getOrDefault("recordTypeInfos", List.of())) {
                if (t.get("recordTypeId").equals(id.getTextContent().trim())) type = t;
            }
            if (type == null) throw new Fault("sf:INVALID_ID_FIELD", "INVALID_ID_FIELD: Invalid record type id: " + id.getTextContent().trim());
            Map<String, List<Object>> allowed = (Map<String, List<Object>>) type.getOrDefault("picklists", Map.of());
            List<Object> picklists = new ArrayList<>();
            for (Map<String, Object> f : Org.fields(o)) {
                if (!f.containsKey("picklistValues")) continue;
                List<Object> values = new ArrayList<>();
                for (Map<String, Object> v : (List<Map<String, Object>>) f.get("picklistValues")) {
                    if (!allowed.containsKey(f.get("name")) || allowed.get(f.get("name")).contains(v.get("value"))) values.add(v);
                }
                picklists.add(Map.of("picklistName", f.get("name"), "picklistValues", values));
            }
            Map<String, Object> mapping = attrs(type, java.util.Arrays.copyOf(RECORD_TYPE, 4), false);
            mapping.put("picklistsForRecordType", picklists);
            mappings.add(mapping);
        }
        StringBuilder sb = new StringBuilder();
        xml(sb, "result", Map.of("recordTypeMappings", mappings));
        return sb.toString();
    }

    /** The named describe attributes of an object or field, defaults filled in, sorted by name. */
    private static Map<String, Object> attrs(Map<String, Object> m, String[] names, boolean field) {
        Map<String, Object> d = new TreeMap<>();
        for (String n : names) d.put(n, field ? Org.attr(m, n) : Org.objectAttr(m, n));
        return d;
    }

    /** Writes a value as XML: maps as elements sorted by key, lists as repeated elements, null as nil. */
    static void xml(StringBuilder sb, String tag, Object v) {
        if (v instanceof List) {
            for (Object e : (List<Object>) v) xml(sb, tag, e);
        } else if (v == null) {
            sb.append('<').append(tag).append(" xsi:nil=\"true\"/>");
        } else {
            sb.append('<').append(tag).append('>');
            if (v instanceof Map) {
                for (Map.Entry<String, Object> e : new TreeMap<>((Map<String, Object>) v).entrySet()) xml(sb, e.getKey(), e.getValue());
            } else {
                sb.append(escape(v.toString()));
            }
            sb.append("</").append(tag).append('>');
        }
    }

    /** An sObject of a call: type, Id, field values, fieldsToNull, and parents named by a lookup field. */
    static Object[] sobject(Element e) {
        String type = null;
        String id = null;
        Map<String, String> values = new LinkedHashMap<>();
        List<String> toNull = new ArrayList<>();
        for (Element f : children(e, null)) {
            String name = f.getLocalName();
            Element nested = firstChild(f, null);
            if (name.equals("type")) {
                type = f.getTextContent().trim();
            } else if (name.equals("fieldsToNull")) {
                toNull.add(f.getTextContent().trim());
            } else if (name.equals("Id")) {
                id = f.getTextContent().trim().isEmpty() ? null : f.getTextContent().trim();
            } else if ("true".equals(f.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))) {
                toNull.add(name);
            } else if (nested != null) {
                String parentType = text(f, "type");
                for (Element g : children(f, null)) {
                    if (!g.getLocalName().equals("type")) values.put(name + (parentType == null ? "" : ":" + parentType) + "." + g.getLocalName(), g.getTextContent());
                }
            } else {
                values.put(name, f.getTextContent());
            }
        }
        return new Object[] {type, id, values, toNull};
    }

    /** create, update or upsert (by externalIdField) of one sObject, as its result element. */
    private String save(String op, Object[] s, String externalIdField, String user) {
        String id = (String) s[1];
        Map<String, String> values = (Map<String, String>) s[2];
        String created = op.equals("upsert") ? "false" : null;
        try {
            if (op.equals("update") && id == null) throw new Org.Err("MISSING_ARGUMENT", "Id not specified in an update call", null);
            if (op.equals("upsert")) {
                id = org.match((String) s[0], externalIdField, values, id);
                created = String.valueOf(id == null);
            }
            return result(created, org.save((String) s[0], op.equals("create") ? null : id, values, (List<String>) s[3], user), null);
        } catch (Org.Err e) {
            return result(op.equals("upsert") ? "false" : null, op.equals("create") ? null : id, e);
        }
    }

    /** A save, delete or upsert result: created (upsert only), errors, id, success. */
    static String result(String created, String id, Org.Err e) {
        StringBuilder sb = new StringBuilder("<result>");
        if (created != null) sb.append("<created>").append(created).append("</created>");
        if (e != null) sb.append(errors(e));
        sb.append(id == null ? "<id xsi:nil=\"true\"/>" : "<id>" + id + "</id>");
        return sb.append("<success>").append(e == null).append("</success></result>").toString();
    }

    static String errors(Org.Err e) {
        StringBuilder sb = new StringBuilder("<errors>");
        if (e.fields != null) {
            for (String f : e.fields.split(",")) sb.append("<fields>").append(escape(f)).append("</fields>");
        }
        return sb.append("<message>").append(escape(e.getMessage())).append("</message><statusCode>").append(e.code).append("</statusCode></errors>").toString();
    }

    /** Merges up to two records into the master: their children move to it, then they are deleted. */
    private String merge(Element request, String user) {
        Object[] master = sobject(firstChild(request, "masterRecord"));
        String masterId = (String) master[1];
        List<String> merged = new ArrayList<>();
        for (Element e : children(request, "recordToMergeIds")) merged.add(e.getTextContent().trim());
        try {
            Map<String, Object> o = masterId == null ? null : org.objectOf(masterId);
            if (o == null || org.record(masterId) == null || Org.deleted(org.record(masterId))) throw new Org.Err("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", null);
            if (!Boolean.TRUE.equals(o.get("mergeable"))) throw new Org.Err("INVALID_TYPE", "Entity type " + o.get("name") + " does not support merge", null);
            if (merged.isEmpty() || merged.size() > 2) throw new Org.Err("INVALID_ID_FIELD", "A merge request takes one or two records to merge", null);
            for (String id : merged) {
                if (id.equals(masterId) || org.objectOf(id) != o || org.record(id) == null || Org.deleted(org.record(id))) {
                    throw new Org.Err("INVALID_ID_FIELD", "invalid record id to merge: " + id, null);
                }
            }
            if (!((Map<String, String>) master[2]).isEmpty() || !((List<String>) master[3]).isEmpty()) {
                org.save((String) o.get("name"), masterId, (Map<String, String>) master[2], (List<String>) master[3], user);
            }
            StringBuilder related = new StringBuilder();
            for (Map<String, Object> other : org.objects.values()) {
                for (Map<String, Object> r : Org.records(other)) {
                    for (Map<String, Object> f : Org.fields(other)) {
                        if (f.get("type").equals("reference") && merged.contains(r.get(f.get("name"))) && !Org.deleted(r)) {
                            r.put((String) f.get("name"), masterId);
                            related.append("<updatedRelatedIds>").append(r.get("Id")).append("</updatedRelatedIds>");
                        }
                    }
                }
            }
            StringBuilder sb = new StringBuilder("<result><id>" + masterId + "</id>");
            for (String id : merged) {
                org.delete(id, null);
                sb.append("<mergedRecordIds>").append(id).append("</mergedRecordIds>");
            }
            return sb.append("<success>true</success>").append(related).append("</result>").toString();
        } catch (Org.Err e) {
            return "<result>" + errors(e) + "<id>" + masterId + "</id><success>false</success></result>";
        }
    }

    /** Converts a lead: an account (unless given), a contact and an opportunity (unless refused). */
    private String convertLead(Element c, String user) {
        String leadId = opt(c, "leadId");
        try {
            Map<String, Object> lead = leadId == null ? null : org.record(leadId);
            if (lead == null || org.objectOf(leadId) != org.object("Lead") || Org.deleted(lead)) throw new Org.Err("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", null);
            if (Boolean.TRUE.equals(lead.get("IsConverted"))) throw new Org.Err("CANNOT_UPDATE_CONVERTED_LEAD", "cannot reference converted lead", null);
            String status = opt(c, "convertedStatus");
            if (status == null || !status.equals(org.object("Lead").get("convertedStatus"))) throw new Org.Err("INVALID_STATUS", "invalid convertedStatus: " + status, null);
            String owner = opt(c, "ownerId") == null ? (String) lead.get("OwnerId") : opt(c, "ownerId");
            String accountId = opt(c, "accountId");
            if (accountId == null) accountId = org.save("Account", null, values("Name", lead.get("Company"), "OwnerId", owner), List.of(), user);
            String contactId = opt(c, "contactId");
            if (contactId == null) {
                contactId = org.save("Contact", null, values("FirstName", lead.get("FirstName"), "LastName", lead.get("LastName"),
                        "Email", lead.get("Email"), "AccountId", accountId, "OwnerId", owner), List.of(), user);
            }
            String opportunityId = null;
            if (!"true".equals(text(c, "doNotCreateOpportunity"))) {
                LocalDate today = LocalDate.now(ZoneOffset.UTC);
                LocalDate quarterEnd = today.withDayOfMonth(1).withMonth((today.getMonthValue() - 1) / 3 * 3 + 3);
                Map<String, Object> stage = ((List<Map<String, Object>>) Org.field(org.object("Opportunity"), "StageName").get("picklistValues")).get(0);
                String name = opt(c, "opportunityName") == null ? lead.get("Company") + "-" : opt(c, "opportunityName");
                opportunityId = org.save("Opportunity", null, values("Name", name, "StageName", stage.get("value"),
                        "CloseDate", quarterEnd.withDayOfMonth(quarterEnd.lengthOfMonth()), "AccountId", accountId, "OwnerId", owner), List.of(), user);
            }
            lead.put("Status", status);
            lead.put("IsConverted", true);
            lead.put("ConvertedAccountId", accountId);
            lead.put("ConvertedContactId", contactId);
            lead.put("ConvertedOpportunityId", opportunityId);
            lead.put("ConvertedDate", LocalDate.now(ZoneOffset.UTC).toString());
            lead.put("SystemModstamp", Org.now());
            return "<result><accountId>" + accountId + "</accountId><contactId>" + contactId + "</contactId><leadId>" + leadId + "</leadId>"
                    + (opportunityId == null ? "<opportunityId xsi:nil=\"true\"/>" : "<opportunityId>" + opportunityId + "</opportunityId>")
                    + "<success>true</success></result>";
        } catch (Org.Err e) {
            return "<result>" + errors(e) + "<leadId>" + escape(leadId) + "</leadId><success>false</success></result>";
        }
    }

    private static Map<String, String> values(Object... pairs) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) m.put((String) pairs[i], pairs[i + 1].toString());
        }
        return m;
    }

    /** getDeleted or getUpdated: the records deleted, or changed, in the window (at most 30 days back). */
    private String changes(boolean deleted, Element c) throws Fault {
        String type = text(c, "sObjectType");
        Map<String, Object> o = type == null ? null : org.object(type);
        if (o == null) throw new Fault("sf:INVALID_TYPE", "INVALID_TYPE: sObject type '" + type + "' is not supported.");
        long start = dateTime(text(c, "startDate"));
        long end = dateTime(text(c, "endDate"));
        long now = System.currentTimeMillis();
        long earliest = now - 30L * 24 * 3600 * 1000;
        if (end - start < 60000) {
            throw new Fault("sf:INVALID_REPLICATION_DATE", "INVALID_REPLICATION_DATE: startDate must chronologically precede endDate by more than one minute");
        }
        if (start < earliest) throw new Fault("sf:INVALID_REPLICATION_DATE", "INVALID_REPLICATION_DATE: startDate is before earliestDateAvailable");
        long latest = Math.min(end, now);
        StringBuilder sb = new StringBuilder("<result>");
        for (Map<String, Object> r : Org.records(o)) {
            String when = (String) r.get(deleted ? "$deletedDate" : "SystemModstamp");
            if (when == null || Org.deleted(r) != deleted || Org.millis(when) < start || Org.millis(when) > latest) continue;
            sb.append(deleted ? "<deletedRecords><deletedDate>" + when + "</deletedDate><id>" + r.get("Id") + "</id></deletedRecords>" : "<ids>" + r.get("Id") + "</ids>");
        }
        if (deleted) sb.append("<earliestDateAvailable>").append(Org.ISO.format(Instant.ofEpochMilli(earliest))).append("</earliestDateAvailable>");
        return sb.append("<latestDateCovered>").append(Org.ISO.format(Instant.ofEpochMilli(latest))).append("</latestDateCovered></result>").toString();
    }

    private static long dateTime(String s) throws Fault {
        try {
            return Org.millis(s.trim());
        } catch (RuntimeException e) {
            throw new Fault("soapenv:Client", "'" + s + "' is not a valid value for the type xsd:dateTime");
        }
    }

    static String envelope(String ns, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns=\"" + ns + "\" xmlns:sf=\"urn:sobject.partner.soap.sforce.com\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    static Element firstChild(Element parent, String name) {
        List<Element> all = children(parent, name);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The child elements with this local name (all of them when name is null). */
    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) list.add((Element) n);
        }
        return list;
    }

    /** The elements with this local name anywhere below the parent. */
    static List<Element> descendants(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        org.w3c.dom.NodeList all = parent.getElementsByTagNameNS("*", name);
        for (int i = 0; i < all.getLength(); i++) list.add((Element) all.item(i));
        return list;
    }

    static String text(Element parent, String name) {
        Element e = firstChild(parent, name);
        return e == null ? null : e.getTextContent();
    }

    /** The trimmed text of the child; null when it is missing or empty. */
    static String opt(Element parent, String name) {
        String t = text(parent, name);
        return t == null || t.trim().isEmpty() ? null : t.trim();
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A SOAP fault with its code and message. */
    static class Fault extends Exception {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
