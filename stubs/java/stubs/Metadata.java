// Part of the stand-in for Salesforce (stubs/): the metadata API calls the driver makes. They
// create, change and delete custom objects and fields in the org (describe shows them), and deploy
// and retrieve them as package zips. Not part of the driver.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import stubs.Soap.Fault;

/** Answers metadata API calls for CustomObject and CustomField, and the field permissions of a Profile update. */
@SuppressWarnings("unchecked")
public class Metadata {
    static final String NS = "http://soap.sforce.com/2006/04/metadata";
    /** Metadata field types and the describe types they give; the first of a describe type is its metadata type. */
    private static final String[][] TYPES = {{"Text", "string", "255"}, {"TextArea", "textarea", "255"}, {"LongTextArea", "textarea", "32768"},
            {"Html", "textarea", "32768"}, {"Number", "double"}, {"Number", "int"}, {"Currency", "currency"}, {"Percent", "percent"},
            {"Checkbox", "boolean"}, {"Date", "date"}, {"DateTime", "datetime"}, {"Email", "email", "80"}, {"Phone", "phone", "40"},
            {"Url", "url", "255"}, {"Picklist", "picklist", "255"}, {"MultiselectPicklist", "multipicklist", "4099"},
            {"Lookup", "reference"}, {"MasterDetail", "reference"}, {"AutoNumber", "string", "30"}};
    /** The standard fields of a new custom object; Name follows the object's nameField. */
    private static final String STANDARD = "[{\"name\":\"Id\",\"type\":\"id\",\"label\":\"Record ID\"},"
            + "{\"name\":\"OwnerId\",\"type\":\"reference\",\"label\":\"Owner ID\",\"referenceTo\":[\"User\"],\"relationshipName\":\"Owner\"},"
            + "{\"name\":\"IsDeleted\",\"type\":\"boolean\",\"label\":\"Deleted\",\"createable\":false,\"updateable\":false},"
            + "{\"name\":\"Name\",\"type\":\"string\",\"length\":80,\"nillable\":false,\"idLookup\":true},"
            + "{\"name\":\"CreatedDate\",\"type\":\"datetime\",\"label\":\"Created Date\",\"createable\":false,\"updateable\":false},"
            + "{\"name\":\"LastModifiedDate\",\"type\":\"datetime\",\"label\":\"Last Modified Date\",\"createable\":false,\"updateable\":false},"
            + "{\"name\":\"SystemModstamp\",\"type\":\"datetime\",\"label\":\"System Modstamp\",\"createable\":false,\"updateable\":false}]";
    private final StandIn standIn;
    private final Org org;
    /** Finished deploys and retrieves by id: the result, its details or zip, and the rest. */
    private final Map<String, String[]> results = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private int prefixes;

    Metadata(StandIn standIn) {
        this.standIn = standIn;
        this.org = standIn.org;
    }

    void handle(HttpExchange x, String body) throws Exception {
        Document doc = Soap.parse(body);
        Element call = Soap.firstChild(Soap.firstChild(doc.getDocumentElement(), "Body"), null);
        String op = call.getLocalName();
        try {
            Element header = Soap.firstChild(doc.getDocumentElement(), "Header");
            Element sh = header == null ? null : Soap.firstChild(header, "SessionHeader");
            if (standIn.user(sh == null ? null : Soap.text(sh, "sessionId")) == null) {
                throw new Fault("sf:INVALID_SESSION_ID", "INVALID_SESSION_ID: Invalid Session ID found in SessionHeader: Illegal Session");
            }
            StringBuilder sb = new StringBuilder();
            switch (op) {
                case "createMetadata": case "updateMetadata":
                    for (Element m : Soap.children(call, "metadata")) sb.append(save(m, op.equals("createMetadata")));
                    break;
                case "deleteMetadata":
                    for (Element n : Soap.children(call, null)) {
                        if (n.getLocalName().startsWith("fullName")) sb.append(delete(Soap.text(call, "type"), n.getTextContent().trim()));
                    }
                    break;
                case "deploy": sb.append(deploy(call)); break;
                case "retrieve": sb.append(retrieve(Soap.firstChild(call, "retrieveRequest"))); break;
                case "checkDeployStatus": case "checkRetrieveStatus": {
                    String[] r = results.get(String.valueOf(Soap.text(call, "asyncProcessId")).trim());
                    if (r == null) throw new Fault("sf:INVALID_ID_FIELD", "INVALID_ID_FIELD: Invalid Id");
                    boolean more = op.equals("checkDeployStatus") ? "true".equals(Soap.text(call, "includeDetails")) : !"false".equals(Soap.text(call, "includeZip"));
                    sb.append(r[0]).append(more ? r[1] : "").append(r[2]);
                    break;
                }
                default:
                    throw new Fault("sf:INVALID_OPERATION", "INVALID_OPERATION: No operation " + op);
            }
            StandIn.send(x, 200, "text/xml; charset=utf-8", Soap.envelope(NS, "<" + op + "Response>" + sb + "</" + op + "Response>"));
        } catch (Fault f) {
            Soap.fault(x, NS, f);
        }
    }

    private String save(Element m, boolean create) {
        String type = m.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type").replaceFirst(".*:", "");
        String fullName = String.valueOf(Soap.opt(m, "fullName"));
        try {
            synchronized (org) {
                if (type.equals("CustomObject")) {
                    object(fullName, m, create);
                } else if (type.equals("CustomField") && fullName.contains(".")) {
                    Map<String, Object> o = org.object(fullName.substring(0, fullName.indexOf('.')));
                    if (o == null) throw new Org.Err("INVALID_CROSS_REFERENCE_KEY", "In field: fullName - no CustomObject named " + fullName.substring(0, fullName.indexOf('.')) + " found", "fullName");
                    field(o, fullName.substring(fullName.indexOf('.') + 1), m, create);
                } else if (type.equals("Profile") && !create) {
                    for (Element p : Soap.children(m, "fieldPermissions")) {
                        String field = String.valueOf(Soap.opt(p, "field"));
                        Map<String, Object> o = org.object(field.replaceFirst("\\..*", ""));
                        if (o == null || !field.contains(".") || Org.field(o, field.substring(field.indexOf('.') + 1)) == null) {
                            throw new Org.Err("INVALID_CROSS_REFERENCE_KEY", "In field: field - no CustomField named " + field + " found", "field");
                        }
                    }
                } else {
                    throw new Org.Err("INVALID_TYPE", "Cannot " + (create ? "create" : "update") + " metadata of type " + type + " named " + fullName, null);
                }
            }
            return "<result><fullName>" + Soap.escape(fullName) + "</fullName><success>true</success></result>";
        } catch (Org.Err e) {
            return "<result>" + Soap.errors(e) + "<fullName>" + Soap.escape(fullName) + "</fullName><success>false</success></result>";
        }
    }

    /** Creates or changes a custom object (an existing standard one takes fields only) and its nested fields. */
    private void object(String name, Element m, boolean create) throws Org.Err {
        Map<String, Object> o = org.object(name);
        if (create && o != null) throw new Org.Err("DUPLICATE_DEVELOPER_NAME", "There is already a Custom Object named " + name, "fullName");
        if (!create && o == null) throw new Org.Err("INVALID_CROSS_REFERENCE_KEY", "In field: fullName - no CustomObject named " + name + " found", "fullName");
        if (create) {
            if (!name.matches("[A-Za-z]\\w*__c")) throw new Org.Err("FIELD_INTEGRITY_EXCEPTION", "The name of a custom object must end with __c: " + name, "fullName");
            if (Soap.opt(m, "label") == null) throw new Org.Err("REQUIRED_FIELD_MISSING", "Required field is missing: label", "label");
            Element nameField = Soap.firstChild(m, "nameField");
            List<Map<String, Object>> fields = (List<Map<String, Object>>) Json.parse(STANDARD);
            Map<String, Object> nf = fields.get(3);
            nf.put("label", nameField == null || Soap.opt(nameField, "label") == null ? "Name" : Soap.opt(nameField, "label"));
            if (nameField != null && "AutoNumber".equals(Soap.opt(nameField, "type"))) nf.put("autoNumber", true);
            o = new LinkedHashMap<>();
            o.put("name", name);
            // The key prefix cycles through 26 letters, so the 27th custom object created gets the
            // same prefix as the first. In a Salesforce org each object's key prefix is unique.
            o.put("keyPrefix", "a0" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(prefixes++ % 26));
            o.put("fields", fields);
            o.put("records", new ArrayList<>());
            org.objects.put(name, o);
        }
        if (name.endsWith("__c")) {
            if (Soap.opt(m, "label") != null) o.put("label", Soap.opt(m, "label"));
            if (Soap.opt(m, "pluralLabel") != null) o.put("labelPlural", Soap.opt(m, "pluralLabel"));
        }
        for (Element f : Soap.children(m, "fields")) {
            String field = String.valueOf(Soap.opt(f, "fullName"));
            field(o, field, f, Org.field(o, field) == null);
        }
    }

    /** Creates or changes a custom field from its metadata: type, label, length, precision, scale, references, values. */
    private void field(Map<String, Object> o, String name, Element m, boolean create) throws Org.Err {
        Map<String, Object> f = Org.field(o, name);
        String full = o.get("name") + "." + name;
        if (create && f != null) throw new Org.Err("DUPLICATE_DEVELOPER_NAME", "There is already a field named " + name + " on " + o.get("name"), "fullName");
        if (!create && f == null) throw new Org.Err("INVALID_CROSS_REFERENCE_KEY", "In field: fullName - no CustomField named " + full + " found", "fullName");
        if (!name.matches("[A-Za-z]\\w*__c")) throw new Org.Err("FIELD_INTEGRITY_EXCEPTION", "The name of a custom field must end with __c: " + name, "fullName");
        String type = Soap.opt(m, "type");
        if (create && (type == null || Soap.opt(m, "label") == null)) {
            throw new Org.Err("REQUIRED_FIELD_MISSING", "Required field is missing: " + (type == null ? "type" : "label"), type == null ? "type" : "label");
        }
        Map<String, Object> d = new LinkedHashMap<>(create ? Map.of("name", name) : f);
        if (Soap.opt(m, "label") != null) d.put("label", Soap.opt(m, "label"));
        if (type != null) {
            String[] t = null;
            for (String[] row : TYPES) {
                if (t == null && row[0].equals(type)) t = row;
            }
            if (t == null) throw new Org.Err("FIELD_INTEGRITY_EXCEPTION", "Unknown field type: " + type, "type");
            d.keySet().retainAll(List.of("name", "label"));
            d.put("type", t[1]);
            d.put("$type", type);
            if (t.length > 2) d.put("length", Long.parseLong(Soap.opt(m, "length") == null ? t[2] : Soap.opt(m, "length")));
            if (t[1].matches("double|currency|percent")) {
                d.put("precision", Long.parseLong(Soap.opt(m, "precision") == null ? "18" : Soap.opt(m, "precision")));
                d.put("scale", Long.parseLong(Soap.opt(m, "scale") == null ? "0" : Soap.opt(m, "scale")));
            }
            if (t[1].equals("boolean")) d.put("defaultValue", "true".equals(Soap.opt(m, "defaultValue")));
            if (type.equals("AutoNumber")) d.put("autoNumber", true);
            if (t[1].equals("reference")) {
                Map<String, Object> parent = org.object(String.valueOf(Soap.opt(m, "referenceTo")));
                if (parent == null) throw new Org.Err("FIELD_INTEGRITY_EXCEPTION", "referenceTo value of '" + Soap.opt(m, "referenceTo") + "' does not exist", "referenceTo");
                d.put("referenceTo", List.of(parent.get("name")));
                d.put("relationshipName", name.replaceFirst("__c$", "__r"));
                if (type.equals("MasterDetail")) d.put("nillable", false);
                List<Object> children = (List<Object>) parent.computeIfAbsent("childRelationships", k -> new ArrayList<>());
                children.add(Map.of("cascadeDelete", type.equals("MasterDetail"), "childSObject", o.get("name"), "field", name,
                        "relationshipName", (Soap.opt(m, "relationshipName") == null ? o.get("name").toString().replace("__c", "s") : Soap.opt(m, "relationshipName")) + "__r"));
            }
            List<Object> values = new ArrayList<>();
            for (Element v : Soap.descendants(m, "value")) {
                values.add(Map.of("active", true, "defaultValue", "true".equals(Soap.opt(v, "default")), "label",
                        Soap.opt(v, "label") == null ? Soap.opt(v, "fullName") : Soap.opt(v, "label"), "value", String.valueOf(Soap.opt(v, "fullName"))));
            }
            if (!values.isEmpty()) d.put("picklistValues", values);
        }
        if (Soap.opt(m, "externalId") != null) {
            d.put("externalId", "true".equals(Soap.opt(m, "externalId")));
            d.put("idLookup", "true".equals(Soap.opt(m, "externalId")));
        }
        if ("true".equals(Soap.opt(m, "required"))) d.put("nillable", false);
        if (Soap.opt(m, "unique") != null) d.put("unique", "true".equals(Soap.opt(m, "unique")));
        if (create) {
            Org.fields(o).add(d);
        } else {
            f.clear();
            f.putAll(d);
        }
    }

    private String delete(String type, String fullName) {
        try {
            synchronized (org) {
                int dot = fullName.indexOf('.');
                Map<String, Object> o = org.object(dot < 0 ? fullName : fullName.substring(0, dot));
                Map<String, Object> f = o == null || dot < 0 ? null : Org.field(o, fullName.substring(dot + 1));
                boolean isObject = "CustomObject".equals(type) && dot < 0;
                if (isObject ? o == null || !fullName.endsWith("__c") : !"CustomField".equals(type) || f == null || !Org.is(f, "custom")) {
                    throw new Org.Err("INVALID_CROSS_REFERENCE_KEY", "In field: fullName - no " + type + " named " + fullName + " found", "fullName");
                }
                if (isObject) org.objects.remove(o.get("name"));
                String gone = isObject ? (String) o.get("name") : (String) o.get("name") + "." + f.get("name");
                for (Map<String, Object> other : org.objects.values()) {
                    ((List<Map<String, Object>>) other.getOrDefault("childRelationships", new ArrayList<>()))
                            .removeIf(c -> gone.equals(c.get("childSObject")) || gone.equals(c.get("childSObject") + "." + c.get("field")));
                }
                if (!isObject) {
                    Org.fields(o).remove(f);
                    for (Map<String, Object> r : Org.records(o)) r.remove(f.get("name"));
                }
            }
            return "<result><fullName>" + Soap.escape(fullName) + "</fullName><success>true</success></result>";
        } catch (Org.Err e) {
            return "<result>" + Soap.errors(e) + "<fullName>" + Soap.escape(fullName) + "</fullName><success>false</success></result>";
        }
    }

    /** Deploys the objects/*.object files of a package zip; checkOnly or a failure under rollbackOnError leaves the org as it was. */
    private String deploy(Element call) throws Exception {
        Map<String, byte[]> files = unzip(Base64.getMimeDecoder().decode(String.valueOf(Soap.text(call, "ZipFile")).trim()));
        Element options = Soap.firstChild(call, "DeployOptions");
        boolean checkOnly = options != null && "true".equals(Soap.opt(options, "checkOnly"));
        boolean rollback = options == null || !"false".equals(Soap.opt(options, "rollbackOnError"));
        String id = "0Af" + String.format("%012d", ids.incrementAndGet()) + "AAA";
        StringBuilder details = new StringBuilder();
        int deployed = 0;
        int failed = 0;
        String problem = files.keySet().stream().anyMatch(n -> n.endsWith("package.xml")) ? null : "No package.xml found";
        synchronized (org) {
            String before = Json.write(org.objects);
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                String file = e.getKey();
                if (file.endsWith("package.xml") || problem != null) continue;
                String name = file.replaceFirst(".*/", "").replaceFirst("\\.object$", "");
                boolean created = org.object(name) == null;
                String error = null;
                try {
                    if (!file.matches("(.*/)?objects/[^/]+\\.object")) throw new Org.Err("INVALID_TYPE", "Unknown type name for file " + file, null);
                    object(name, Soap.parse(new String(e.getValue(), StandardCharsets.UTF_8)).getDocumentElement(), created);
                } catch (Org.Err err) {
                    error = err.getMessage();
                }
                if (error == null) deployed++;
                else failed++;
                String tag = error == null ? "componentSuccesses" : "componentFailures";
                details.append("<").append(tag).append("><changed>").append(error == null).append("</changed><componentType>CustomObject</componentType><created>")
                        .append(created && error == null).append("</created><deleted>false</deleted><fileName>").append(Soap.escape(file)).append("</fileName><fullName>")
                        .append(Soap.escape(name)).append("</fullName>").append(error == null ? "" : "<problem>" + Soap.escape(error) + "</problem><problemType>Error</problemType>")
                        .append("<success>").append(error == null).append("</success></").append(tag).append(">");
            }
            boolean undo = checkOnly || problem != null || failed > 0 && rollback;
            if (undo) {
                org.objects.clear();
                org.objects.putAll((Map<String, Map<String, Object>>) Json.parse(before));
            }
        }
        String status = problem != null || failed > 0 && rollback ? "Failed" : failed > 0 ? "SucceededPartial" : "Succeeded";
        String now = Org.now();
        // Apex tests never run in this stub, whatever the deploy options ask. The test counts are
        // fixed at 0 and runTestsEnabled at false, unlike Salesforce, which can run tests as part
        // of a deploy.
        results.put(id, new String[] {"<result><checkOnly>" + checkOnly + "</checkOnly><completedDate>" + now + "</completedDate><createdDate>" + now
                + "</createdDate><details>", details.toString(), "</details><done>true</done>" + (problem == null ? "" : "<errorMessage>" + problem + "</errorMessage>")
                + "<id>" + id + "</id><numberComponentErrors>" + failed + "</numberComponentErrors><numberComponentsDeployed>" + deployed
                + "</numberComponentsDeployed><numberComponentsTotal>" + (deployed + failed) + "</numberComponentsTotal><numberTestErrors>0</numberTestErrors>"
                + "<numberTestsCompleted>0</numberTestsCompleted><numberTestsTotal>0</numberTestsTotal><rollbackOnError>" + rollback
                + "</rollbackOnError><runTestsEnabled>false</runTestsEnabled><status>" + status + "</status><success>" + status.startsWith("Succeeded")
                + "</success></result>"});
        // The deploy has already finished and its result is stored before this Queued answer goes
        // back. The first checkDeployStatus therefore always shows done. Salesforce runs a deploy
        // asynchronously, so early status checks can report it as queued or in progress.
        return "<result><done>false</done><id>" + id + "</id><state>Queued</state></result>";
    }

    /** Retrieves the CustomObject members asked for (* for all custom objects) as a package zip. */
    private String retrieve(Element request) throws Exception {
        String id = "09S" + String.format("%012d", ids.incrementAndGet()) + "AAA";
        String dir = "true".equals(Soap.opt(request, "singlePackage")) ? "" : "unpackaged/";
        StringBuilder pkg = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Package xmlns=\"" + NS + "\">");
        StringBuilder props = new StringBuilder();
        StringBuilder messages = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            Element unpackaged = Soap.firstChild(request, "unpackaged");
            for (Element types : unpackaged == null ? List.<Element>of() : Soap.children(unpackaged, "types")) {
                String type = Soap.opt(types, "name");
                pkg.append("<types>");
                for (Element member : Soap.children(types, "members")) {
                    String name = member.getTextContent().trim();
                    pkg.append("<members>").append(Soap.escape(name)).append("</members>");
                    List<Map<String, Object>> found = new ArrayList<>();
                    for (Map<String, Object> o : org.objects.values()) {
                        // Only CustomObject members can be found here, so members of any other
                        // type only add a "cannot be found" message. Salesforce retrieve returns
                        // many more metadata types.
                        if ("CustomObject".equals(type) && (name.equals("*") ? o.get("name").toString().endsWith("__c") : o.get("name").toString().equalsIgnoreCase(name))) found.add(o);
                    }
                    if (found.isEmpty() && !name.equals("*")) {
                        messages.append("<messages><fileName>").append(dir).append("package.xml</fileName><problem>Entity of type '").append(Soap.escape(type))
                                .append("' named '").append(Soap.escape(name)).append("' cannot be found</problem></messages>");
                    }
                    for (Map<String, Object> o : found) {
                        String file = dir + "objects/" + o.get("name") + ".object";
                        zip.putNextEntry(new ZipEntry(file));
                        zip.write(objectXml(o).getBytes(StandardCharsets.UTF_8));
                        props.append("<fileProperties><fileName>").append(file).append("</fileName><fullName>").append(o.get("name"))
                                .append("</fullName><type>CustomObject</type></fileProperties>");
                    }
                }
                pkg.append("<name>").append(Soap.escape(type)).append("</name></types>");
            }
            zip.putNextEntry(new ZipEntry(dir + "package.xml"));
            zip.write(pkg.append("<version>").append(Soap.opt(request, "apiVersion")).append("</version></Package>").toString().getBytes(StandardCharsets.UTF_8));
        }
        results.put(id, new String[] {"<result><done>true</done>" + props + "<id>" + id + "</id>" + messages + "<status>Succeeded</status><success>true</success>",
                "<zipFile>" + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "</zipFile>", "</result>"});
        // As with deploy, the retrieve is complete and its zip stored before this Queued answer is
        // sent. Salesforce processes a retrieve asynchronously.
        return "<result><done>false</done><id>" + id + "</id><state>Queued</state></result>";
    }

    /** The .object file of an object: its custom fields and, for a custom object, its labels and name field. */
    private static String objectXml(Map<String, Object> o) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CustomObject xmlns=\"" + NS + "\">");
        boolean custom = o.get("name").toString().endsWith("__c");
        if (custom) sb.append("<deploymentStatus>Deployed</deploymentStatus>");
        for (Map<String, Object> f : Org.fields(o)) {
            if (!Org.is(f, "custom")) continue;
            String type = (String) f.get("$type");
            for (String[] row : TYPES) {
                if (type == null && row[1].equals(f.get("type"))) type = row[0];
            }
            sb.append("<fields><fullName>").append(f.get("name")).append("</fullName>");
            if (Org.is(f, "externalId")) sb.append("<externalId>true</externalId>");
            sb.append("<label>").append(Soap.escape(String.valueOf(Org.attr(f, "label")))).append("</label>");
            if (f.get("length") != null) sb.append("<length>").append(f.get("length")).append("</length>");
            if (f.get("precision") != null) sb.append("<precision>").append(f.get("precision")).append("</precision><scale>").append(Org.attr(f, "scale")).append("</scale>");
            if (f.get("referenceTo") != null) sb.append("<referenceTo>").append(((List<Object>) f.get("referenceTo")).get(0)).append("</referenceTo>");
            if (!Org.is(f, "nillable") && !f.get("type").equals("boolean")) sb.append("<required>true</required>");
            sb.append("<type>").append(type).append("</type>");
            if (f.get("picklistValues") != null) {
                sb.append("<valueSet><valueSetDefinition>");
                for (Map<String, Object> v : (List<Map<String, Object>>) f.get("picklistValues")) {
                    sb.append("<value><fullName>").append(Soap.escape((String) v.get("value"))).append("</fullName><default>").append(v.get("defaultValue"))
                            .append("</default><label>").append(Soap.escape((String) v.get("label"))).append("</label></value>");
                }
                sb.append("</valueSetDefinition></valueSet>");
            }
            sb.append("</fields>");
        }
        if (custom) {
            Map<String, Object> name = Org.field(o, "Name");
            sb.append("<label>").append(Soap.escape((String) o.get("label"))).append("</label><nameField><label>").append(Soap.escape(String.valueOf(Org.attr(name, "label"))))
                    .append("</label><type>").append(Org.is(name, "autoNumber") ? "AutoNumber" : "Text").append("</type></nameField><pluralLabel>")
                    .append(Soap.escape((String) o.get("labelPlural"))).append("</pluralLabel><sharingModel>ReadWrite</sharingModel>");
        }
        return sb.append("</CustomObject>").toString();
    }

    private static Map<String, byte[]> unzip(byte[] data) throws java.io.IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (!e.isDirectory()) files.put(e.getName(), zip.readAllBytes());
            }
        }
        return files;
    }
}
