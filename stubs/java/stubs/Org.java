// Part of the stand-in for Salesforce (stubs/): the org it serves, read from a JSON file
// (stubs/org.json by default) and kept in memory, with the rules of saving and deleting records.
// Not part of the driver.
package stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The org: logins, connected apps, objects with their describe attributes, fields and records. */
@SuppressWarnings("unchecked")
public class Org {
    public final String organizationId;
    /** The whole org file: also connectedApps, adfs, reports and the test key store. */
    public final Map<String, Object> root;
    /** Each login: username, password, securityToken, userId, and optionally certificate. */
    public final List<Map<String, Object>> logins;
    /** Objects by API name, each with "fields" (describe field maps) and "records". */
    public final Map<String, Map<String, Object>> objects = new LinkedHashMap<>();
    private long nextId = 1000;
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    public Org(Path file) throws Exception {
        root = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        organizationId = (String) root.get("organizationId");
        logins = (List<Map<String, Object>>) root.get("logins");
        for (Map.Entry<String, Object> e : ((Map<String, Object>) root.get("objects")).entrySet()) {
            Map<String, Object> object = (Map<String, Object>) e.getValue();
            object.put("name", e.getKey());
            object.putIfAbsent("records", new ArrayList<>());
            for (Map<String, Object> r : records(object)) {
                r.putIfAbsent("IsDeleted", false);
                fullName(object, r);
            }
            objects.put(e.getKey(), object);
        }
    }

    public Map<String, Object> login(String username) {
        for (Map<String, Object> l : logins) {
            if (((String) l.get("username")).equalsIgnoreCase(username)) return l;
        }
        return null;
    }

    /** The connected app with this consumer key; null when there is none. */
    public Map<String, Object> app(String consumerKey) {
        for (Map<String, Object> a : (List<Map<String, Object>>) root.get("connectedApps")) {
            if (a.get("consumerKey").equals(consumerKey)) return a;
        }
        return null;
    }

    /** Uploads a certificate (base64 DER) to the connected app, as its JWT assertions are checked against. */
    public void addCertificate(String consumerKey, String certificate) {
        ((List<Object>) app(consumerKey).get("certificates")).add(certificate);
    }

    /** The object by name, ignoring case; null when there is none. */
    public Map<String, Object> object(String name) {
        for (Map.Entry<String, Map<String, Object>> e : objects.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    public static List<Map<String, Object>> fields(Map<String, Object> object) {
        return (List<Map<String, Object>>) object.get("fields");
    }

    public static List<Map<String, Object>> records(Map<String, Object> object) {
        return (List<Map<String, Object>>) object.get("records");
    }

    /** The field by name, ignoring case; null when there is none. */
    public static Map<String, Object> field(Map<String, Object> object, String name) {
        for (Map<String, Object> f : fields(object)) {
            if (((String) f.get("name")).equalsIgnoreCase(name)) return f;
        }
        return null;
    }

    /** The reference field whose relationship has this name, ignoring case; null when there is none. */
    public static Map<String, Object> relationship(Map<String, Object> object, String name) {
        for (Map<String, Object> f : fields(object)) {
            if (name.equalsIgnoreCase((String) f.get("relationshipName"))) return f;
        }
        return null;
    }

    /** The record with this id in any object, deleted ones included. */
    public Map<String, Object> record(String id) {
        Map<String, Object> object = objectOf(id);
        if (object != null) {
            for (Map<String, Object> r : records(object)) {
                // Ids are compared whole, so a 15-character id finds no record here, whereas the
                // Salesforce APIs accept an id in either its 15- or its 18-character form.
                if (id.equals(r.get("Id"))) return r;
            }
        }
        return null;
    }

    /** The object whose key prefix starts the id. */
    public Map<String, Object> objectOf(String id) {
        for (Map<String, Object> object : objects.values()) {
            if (id != null && id.length() >= 15 && id.startsWith((String) object.get("keyPrefix"))) return object;
        }
        return null;
    }

    /** A new 18-character id with the object's key prefix. */
    public synchronized String newId(Map<String, Object> object) {
        String prefix = (String) object.getOrDefault("keyPrefix", "a00");
        String n = Long.toString(nextId++);
        // The suffix is always AAA here, not the checksum that Salesforce derives from the case of
        // the first 15 characters, so the id matches the real format only when the prefix has no
        // upper-case letter.
        return prefix + "000000000000".substring(n.length()) + n + "AAA";
    }

    static boolean deleted(Map<String, Object> record) {
        return Boolean.TRUE.equals(record.get("IsDeleted"));
    }

    /** An object attribute, with the defaults of the describe call. */
    static Object objectAttr(Map<String, Object> o, String name) {
        if (o.containsKey(name)) return o.get(name);
        if (name.equals("custom")) return ((String) o.get("name")).matches(".*__[cb]");
        return name.matches("createable|updateable|deletable|queryable") ? Boolean.TRUE : null;
    }

    /** A field attribute, with the defaults of the describe call for the field's type. */
    static Object attr(Map<String, Object> f, String name) {
        if (f.containsKey(name)) return f.get(name);
        String type = (String) f.get("type");
        boolean text = type.matches("textarea|multipicklist|base64");
        switch (name) {
            case "nillable": return !type.matches("id|boolean");
            case "createable": case "updateable": return !type.equals("id") && !is(f, "calculated") && !is(f, "autoNumber");
            case "filterable": return !type.equals("base64") && !(type.equals("textarea") && num(f.get("length")) > 255);
            case "sortable": return !text;
            case "groupable": return type.matches("id|reference|string|picklist|boolean|date|email|phone|url|combobox|int");
            case "aggregatable": return !text;
            case "custom": return ((String) f.get("name")).endsWith("__c");
            case "idLookup": return type.equals("id");
            case "defaultedOnCreate": return type.equals("boolean") || ((String) f.get("name")).matches("Id|OwnerId|CreatedDate|SystemModstamp|IsDeleted");
            case "length": case "precision": case "scale": return 0L;
            case "label": return f.get("name");
            case "referenceTo": case "picklistValues": return new ArrayList<>();
            case "soapType":
                switch (type) {
                    case "id": case "reference": return "tns:ID";
                    case "boolean": return "xsd:boolean";
                    case "int": return "xsd:int";
                    case "double": case "currency": case "percent": return "xsd:double";
                    case "date": return "xsd:date";
                    case "datetime": return "xsd:dateTime";
                    case "base64": return "xsd:base64Binary";
                    default: return "xsd:string";
                }
            case "calculatedFormula": case "relationshipName": return null;
            default: return Boolean.FALSE;
        }
    }

    static boolean is(Map<String, Object> f, String name) {
        return Boolean.TRUE.equals(attr(f, name));
    }

    static long num(Object o) {
        return o == null ? 0 : ((Number) o).longValue();
    }

    static String now() {
        return ISO.format(Instant.now());
    }

    /** Milliseconds of an xsd:date or xsd:dateTime (Z, +hh:mm, +hhmm or no offset). */
    static long millis(String s) {
        if (s.length() == 10) return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        String t = s.replaceFirst("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
        if (t.matches(".*(Z|[+-]\\d\\d:\\d\\d)")) return OffsetDateTime.parse(t).toInstant().toEpochMilli();
        return LocalDateTime.parse(t).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /** A failed save: the status code, message and fields of the partner API's Error. */
    static class Err extends Exception {
        final String code;
        final String fields;

        Err(String code, String message, String fields) {
            super(message);
            this.code = code;
            this.fields = fields;
        }
    }

    /**
     * Creates (id null) or updates a record from text values. A key "Rel.Field" (or "Rel:Type.Field")
     * sets the reference by the parent's lookup field. Checks field access, types, lengths,
     * references and required fields; returns the record's id.
     */
    public synchronized String save(String objectName, String id, Map<String, String> values, List<String> toNull, String userId) throws Err {
        Map<String, Object> o = object(objectName);
        if (o == null) throw new Err("INVALID_TYPE", "sObject type '" + objectName + "' is not supported.", null);
        boolean create = id == null;
        if (!Boolean.TRUE.equals(objectAttr(o, create ? "createable" : "updateable"))) {
            throw new Err("INVALID_TYPE", "Entity type " + o.get("name") + " does not support " + (create ? "create" : "update"), null);
        }
        Map<String, Object> record = create ? null : record(id);
        if (!create && (record == null || objectOf(id) != o)) throw new Err("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", null);
        if (!create && deleted(record)) throw new Err("ENTITY_IS_DELETED", "entity is deleted", null);
        Map<String, Object> work = create ? new LinkedHashMap<>() : new LinkedHashMap<>(record);
        for (Map.Entry<String, String> e : values.entrySet()) {
            String key = e.getKey();
            if (key.equalsIgnoreCase("Id")) continue;
            Map<String, Object> f;
            Object value;
            if (key.contains(".")) {
                String[] rel = key.substring(0, key.indexOf('.')).split(":");
                f = relationship(o, rel[0]);
                if (f == null) throw new Err("INVALID_FIELD", "No such column '" + rel[0] + "' on entity '" + o.get("name") + "'", rel[0]);
                value = lookup(f, rel.length > 1 ? rel[1] : null, key.substring(key.indexOf('.') + 1), e.getValue());
            } else {
                f = field(o, key);
                if (f == null) throw new Err("INVALID_FIELD", "No such column '" + key + "' on entity '" + o.get("name") + "'", key);
                value = parse(f, e.getValue());
            }
            access(f, create);
            work.put((String) f.get("name"), value);
        }
        for (String n : toNull) {
            Map<String, Object> f = field(o, n);
            if (f == null) throw new Err("INVALID_FIELD", "No such column '" + n + "' on entity '" + o.get("name") + "'", n);
            access(f, create);
            work.put((String) f.get("name"), null);
        }
        String now = now();
        if (create) {
            work.put("Id", newId(o));
            work.put("IsDeleted", false);
            // This stub sets no CreatedById or LastModifiedById, which Salesforce fills on every
            // save; only the dates, the owner and the defaults are filled.
            work.put("CreatedDate", now);
            for (Map<String, Object> f : fields(o)) {
                String n = (String) f.get("name");
                if (work.get(n) != null) continue;
                if (n.equals("OwnerId")) work.put(n, userId);
                if (f.get("type").equals("boolean")) work.put(n, f.containsKey("defaultValue") ? f.get("defaultValue") : false);
                for (Map<String, Object> p : (List<Map<String, Object>>) attr(f, "picklistValues")) {
                    if (Boolean.TRUE.equals(p.get("defaultValue"))) work.put(n, p.get("value"));
                }
            }
        }
        derive(o, work, create, userId);
        List<String> missing = new ArrayList<>();
        for (Map<String, Object> f : fields(o)) {
            if (!is(f, "nillable") && is(f, "createable") && work.get(f.get("name")) == null) missing.add((String) f.get("name"));
        }
        if (!missing.isEmpty()) {
            throw new Err("REQUIRED_FIELD_MISSING", "Required fields are missing: " + missing, String.join(",", missing));
        }
        work.put("SystemModstamp", now);
        if (field(o, "LastModifiedDate") != null) work.put("LastModifiedDate", now);
        if (create) {
            records(o).add(work);
        } else {
            record.clear();
            record.putAll(work);
        }
        return (String) work.get("Id");
    }

    private void access(Map<String, Object> f, boolean create) throws Err {
        if (!is(f, create ? "createable" : "updateable")) {
            throw new Err("INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to create/update fields: " + f.get("name")
                    + ". Please check the security settings of this field and verify that it is read/write for your profile or permission set.", (String) f.get("name"));
        }
    }

    /** The id of the parent named by one of its lookup fields (an idLookup or external id). */
    private String lookup(Map<String, Object> ref, String type, String fieldName, String value) throws Err {
        for (Object to : (List<Object>) attr(ref, "referenceTo")) {
            Map<String, Object> parent = object((String) to);
            if (parent == null || type != null && !type.equalsIgnoreCase((String) to)) continue;
            Map<String, Object> f = field(parent, fieldName);
            if (f == null || !is(f, "idLookup") && !is(f, "externalId")) {
                throw new Err("INVALID_FIELD", "Field name provided, " + fieldName + " is not an External ID or indexed field for " + to, fieldName);
            }
            for (Map<String, Object> r : records(parent)) {
                if (!deleted(r) && value.equalsIgnoreCase(String.valueOf(r.get(f.get("name"))))) return (String) r.get("Id");
            }
            throw new Err("INVALID_FIELD", "Foreign key external ID: " + value + " not found for field " + fieldName + " in entity " + to, fieldName);
        }
        throw new Err("INVALID_FIELD", "A polymorphic relationship needs the parent's type: " + ref.get("relationshipName"), (String) ref.get("name"));
    }

    /** The value of a text for the field's type; the partner API's errors for text it can't take. */
    Object parse(Map<String, Object> f, String text) throws Err {
        String type = (String) f.get("type");
        String name = (String) f.get("name");
        try {
            switch (type) {
                case "int": return Long.parseLong(text);
                case "double": case "currency": case "percent": return Double.parseDouble(text);
                case "boolean":
                    if (!text.matches("(?i)true|false|1|0")) throw new IllegalArgumentException();
                    return text.equalsIgnoreCase("true") || text.equals("1");
                case "date": return LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text).toString();
                case "datetime": return ISO.format(Instant.ofEpochMilli(millis(text)));
                case "base64": Base64.getMimeDecoder().decode(text); return text;
                case "reference": {
                    Map<String, Object> parent = record(text);
                    if (parent == null || deleted(parent) || !((List<Object>) attr(f, "referenceTo")).contains(objectOf(text).get("name"))) {
                        throw new Err("FIELD_INTEGRITY_EXCEPTION", attr(f, "label") + ": id value of incorrect type: " + text, name);
                    }
                    return text;
                }
                default:
                    long length = num(attr(f, "length"));
                    if (length > 0 && text.length() > length) {
                        throw new Err("STRING_TOO_LONG", attr(f, "label") + ": data value too large: " + text + " (max length=" + length + ")", name);
                    }
                    return text;
            }
        } catch (RuntimeException e) {
            throw new Err("INVALID_TYPE_ON_FIELD_IN_RECORD", attr(f, "label") + ": value not of required type: " + text, name);
        }
    }

    /** A person's Name, read-only, made of FirstName and LastName. */
    private static void fullName(Map<String, Object> o, Map<String, Object> r) {
        Map<String, Object> name = field(o, "Name");
        if (name != null && !is(name, "createable") && field(o, "LastName") != null) {
            r.put("Name", (r.get("FirstName") == null ? "" : r.get("FirstName") + " ") + r.get("LastName"));
        }
    }

    /** The fields the server fills: names, content documents and versions, body lengths, file extensions. */
    private void derive(Map<String, Object> o, Map<String, Object> r, boolean create, String userId) throws Err {
        String name = (String) o.get("name");
        fullName(o, r);
        if (r.get("Body") instanceof String) r.put("BodyLength", (long) Base64.getMimeDecoder().decode((String) r.get("Body")).length);
        if (!name.equals("ContentVersion") || !create) return;
        String path = (String) r.get("PathOnClient");
        if (r.get("VersionData") == null || path == null) throw new Err("REQUIRED_FIELD_MISSING", "Required fields are missing: [VersionData, PathOnClient]", "VersionData,PathOnClient");
        r.put("ContentSize", (long) Base64.getMimeDecoder().decode((String) r.get("VersionData")).length);
        r.put("FileExtension", path.contains(".") ? path.substring(path.lastIndexOf('.') + 1).toLowerCase() : null);
        if (r.get("Title") == null) r.put("Title", path.contains(".") ? path.substring(0, path.lastIndexOf('.')) : path);
        String docId = (String) r.get("ContentDocumentId");
        if (docId == null) {
            Map<String, Object> doc = object("ContentDocument");
            docId = newId(doc);
            records(doc).add(new LinkedHashMap<>(Map.of("Id", docId, "IsDeleted", false, "OwnerId", userId, "CreatedDate", r.get("CreatedDate"))));
            r.put("ContentDocumentId", docId);
        }
        long version = 1;
        for (Map<String, Object> v : records(o)) {
            if (docId.equals(v.get("ContentDocumentId"))) {
                v.put("IsLatest", false);
                version++;
            }
        }
        r.put("VersionNumber", Long.toString(version));
        r.put("IsLatest", true);
        Map<String, Object> d = record(docId);
        d.put("LatestPublishedVersionId", r.get("Id"));
        d.put("Title", r.get("Title"));
        d.put("FileExtension", r.get("FileExtension"));
        d.put("ContentSize", r.get("ContentSize"));
        d.put("SystemModstamp", r.get("CreatedDate"));
    }

    /** The id of the one record whose external id field holds the sObject's value; null when there is none. */
    public String match(String type, String externalIdField, Map<String, String> values, String id) throws Err {
        Map<String, Object> o = object(type);
        Map<String, Object> f = o == null || externalIdField == null ? null : field(o, externalIdField);
        if (o == null) throw new Err("INVALID_TYPE", "sObject type '" + type + "' is not supported.", null);
        if (f == null || !is(f, "externalId") && !is(f, "idLookup")) {
            throw new Err("INVALID_FIELD", "Field name provided, " + externalIdField + " is not an External ID or indexed field for " + o.get("name"), externalIdField);
        }
        String name = (String) f.get("name");
        String value = name.equals("Id") ? id : null;
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) value = e.getValue();
        }
        if (value == null) return null;
        List<String> found = new ArrayList<>();
        for (Map<String, Object> r : records(o)) {
            if (!deleted(r) && value.equalsIgnoreCase(String.valueOf(r.get(name)))) found.add((String) r.get("Id"));
        }
        if (found.size() > 1) throw new Err("DUPLICATE_EXTERNAL_ID", name + ": more than one record found for external id field: " + found, name);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Moves a record to the recycle bin with its cascade-deleted children. */
    public synchronized void delete(String id, String cause) throws Err {
        Map<String, Object> r = record(id);
        if (r == null) throw new Err("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", null);
        if (deleted(r)) throw new Err("ENTITY_IS_DELETED", "entity is deleted", null);
        Map<String, Object> o = objectOf(id);
        if (cause == null && !Boolean.TRUE.equals(objectAttr(o, "deletable"))) throw new Err("INVALID_TYPE", "Entity type " + o.get("name") + " does not support delete", null);
        r.put("IsDeleted", true);
        r.put("$deletedDate", now());
        r.put("$deletedBy", cause);
        for (Map<String, Object> child : (List<Map<String, Object>>) o.getOrDefault("childRelationships", List.of())) {
            Map<String, Object> co = object((String) child.get("childSObject"));
            if (co == null || !Boolean.TRUE.equals(child.get("cascadeDelete"))) continue;
            for (Map<String, Object> c : new ArrayList<>(records(co))) {
                if (id.equals(c.get(child.get("field"))) && !deleted(c)) delete((String) c.get("Id"), id);
            }
        }
    }

    /** Takes a record and the children deleted with it out of the recycle bin. */
    public synchronized void undelete(String id) throws Err {
        Map<String, Object> r = record(id);
        if (r == null) throw new Err("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id", null);
        if (!deleted(r)) throw new Err("UNDELETE_FAILED", "Entity is not in the recycle bin", null);
        for (Map<String, Object> o : objects.values()) {
            for (Map<String, Object> c : records(o)) {
                if (id.equals(c.get("$deletedBy"))) undelete((String) c.get("Id"));
            }
        }
        r.put("IsDeleted", false);
        r.remove("$deletedDate");
        r.remove("$deletedBy");
        r.put("SystemModstamp", now());
    }
}
