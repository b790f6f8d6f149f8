package PrileZo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.Supplier;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Runs the scripts of ScriptRegistry. A script is read without namespaces (its xs: and other:
 * prefixes are not declared). Its rsb:info declares columns (attr), inputs and outputs; the
 * statement runs the root's elements and the rsb:script block whose method fits (GET for a
 * SELECT). Elements: rsb:set attr="[item.]name" value; rsb:call op output|out (the body runs for
 * each row of the operation, the row being the output item); rsb:push (bare: the current row;
 * item=; op= [input=]: every row of the operation); an operation's request holds the inputs, the
 * values set and those of the input item; rsb:check attr (body when the value is not
 * empty); rsb:first (body for the first row only); rsb:enum list separator | attr (body for each
 * value, as _index from 1 and _value). Values hold [item.name] references, nested
 * ([x#[_index]]), with formatters after '|': def('default') and those of FORMATTERS by name
 * (htmlspan('color:red'), transform('UTC', 'yyyy-MM-dd')). The item _input holds the
 * statement's inputs, _connection the connection's properties.
 */
public class ScriptInterpreter {
    /** The operations the scripts call by name (lower case): one line each. */
    static final Hashtable<String, Supplier<RequestOperation>> OPERATIONS = new Hashtable<String, Supplier<RequestOperation>>();

    static {
        OPERATIONS.put("salesforceadoselect", SalesforceSelectQuery::new);
        OPERATIONS.put("salesforceadogetdeleted", DeletedRecordsQuery::new);
        OPERATIONS.put("salesforceadoadd", SalesforceBaseStatement::new);
        OPERATIONS.put("salesforceadoupdate", SalesforceBaseStatement::new);
        OPERATIONS.put("salesforceadodelete", SalesforceBaseStatement::new);
        OPERATIONS.put("salesforceadocreatetable", () -> new FunctionExecutor(new SalesforceCreateTable()));
        OPERATIONS.put("salesforceadoaltertable", () -> new FunctionExecutor(new SalesforceAlterTable()));
        OPERATIONS.put("salesforceadodroptable", () -> new FunctionExecutor(new SalesforceDropTable()));
        OPERATIONS.put("salesforceadoexecuteoperation", ExecuteOperation::new);
        OPERATIONS.put("salesforceadolisttables", () -> CatalogOperations::listTables);
        OPERATIONS.put("salesforceadolistviews", () -> CatalogOperations::listViews);
        OPERATIONS.put("salesforceadolistcolumns", () -> CatalogOperations::listColumns);
        OPERATIONS.put("salesforceadolistindexes", () -> CatalogOperations::listIndexes);
        OPERATIONS.put("salesforceadotestconnection", () -> CatalogOperations::testConnection);
        OPERATIONS.put("salesforceadogetformulas", () -> CatalogOperations::getFormulas);
        OPERATIONS.put("salesforceadopicklistvalues", () -> CatalogOperations::pickListValues);
        OPERATIONS.put("salesforceadouploadcontentdocument", ContentDocumentUploader::new);
        OPERATIONS.put("salesforceadouploadattachment", () -> FileOperations::uploadAttachment);
        OPERATIONS.put("salesforceadouploaddocument", () -> FileOperations::uploadDocument);
        OPERATIONS.put("salesforceadodownloadclassicobject", () -> FileOperations::downloadClassicObject);
        OPERATIONS.put("salesforceadodownloadcontentdocument", () -> FileOperations::downloadContentDocument);
        OPERATIONS.put("salesforceadocreateschema", () -> SchemaWriter::createSchema);
        OPERATIONS.put("salesforceadocreatereportschema", () -> SchemaWriter::createReportSchema);
        OPERATIONS.put("salesforceadodeploy", () -> MetadataOperations::deploy);
        OPERATIONS.put("salesforceadodeploydetails", () -> MetadataOperations::deployDetails);
        OPERATIONS.put("salesforceadoretrieve", () -> MetadataOperations::retrieve);
        OPERATIONS.put("coreclearmetadatacache", () -> CatalogOperations::clearMetadataCache);
        OPERATIONS.put("coreinstalllicense", LicenseInstaller::new);
    }

    /** The formatters of [value | name(args)] by name (lower case): one line each. */
    static final Hashtable<String, ScalarFunction> FORMATTERS = new Hashtable<String, ScalarFunction>();

    static {
        FORMATTERS.put("htmlspan", new HtmlSpanFunction());
        FORMATTERS.put("transform", new TransformFunction());
    }

    private final StatementContext context;
    private final String method;
    private final Hashtable<String, ServiceRequest> items = new Hashtable<String, ServiceRequest>();
    private final Hashtable<String, String> variables = new Hashtable<String, String>();
    private ServiceRequest current;
    private int rowIndex;

    /** Runs for the statement method (GET, POST, ...) in the context, whose input is _input. */
    public ScriptInterpreter(StatementContext context, String method) {
        this.context = context;
        this.method = method;
        items.put("", new ServiceRequest());
        items.put("_input", context.getInput());
    }

    /** The script of the registry, parsed. */
    public static Element load(String scriptName) throws QueryException {
        try {
            String script = ScriptRegistry.forSalesforce().getScript(scriptName);
            if (script == null) throw new QueryException("", "There is no script " + scriptName + ".");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(script))).getDocumentElement();
        } catch (QueryException e) {
            throw e;
        } catch (Exception e) {
            throw new QueryException("", "The script " + scriptName + " cannot be read: " + Strings.getMessage(e), e);
        }
    }

    /** The attributes of the script's declarations of one kind (attr, input or output), in order. */
    public static List<ServiceRequest> getInfo(Element script, String kind) {
        List<ServiceRequest> list = new ArrayList<ServiceRequest>();
        for (Element info : XPathReader.children(script, "rsb:info")) {
            for (Element e : XPathReader.children(info, kind)) {
                ServiceRequest declaration = new ServiceRequest();
                NamedNodeMap attributes = e.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    declaration.setValue(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
                }
                list.add(declaration);
            }
        }
        return list;
    }

    public void run(Element script) throws QueryException {
        runChildren(script);
    }

    private void runChildren(Element parent) throws QueryException {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) runElement((Element) n);
        }
    }

    private void runElement(Element e) throws QueryException {
        switch (e.getTagName()) {
            case "rsb:info":
                break;
            case "rsb:script":
                if (!e.hasAttribute("method") || e.getAttribute("method").equalsIgnoreCase(method)) runChildren(e);
                break;
            case "rsb:set":
                set(format(e.getAttribute("attr")), format(e.getAttribute("value")));
                break;
            case "rsb:call":
                String output = e.hasAttribute("output") ? e.getAttribute("output") : e.getAttribute("out");
                int outerRow = rowIndex;
                rowIndex = 0;
                runOperation(e.getAttribute("op"), input(null), row -> {
                    items.put(output.toLowerCase(), row);
                    current = row;
                    runChildren(e);
                    rowIndex++;
                });
                rowIndex = outerRow;
                break;
            case "rsb:push":
                if (e.hasAttribute("op")) {
                    runOperation(e.getAttribute("op"), input(e.hasAttribute("input") ? e.getAttribute("input") : null), context::push);
                } else {
                    context.push((e.hasAttribute("item") ? item(e.getAttribute("item")) : current != null ? current : items.get("")).copy());
                }
                break;
            case "rsb:check":
                if (!Strings.isNullOrEmpty(lookup(format(e.getAttribute("attr"))))) runChildren(e);
                break;
            case "rsb:first":
                if (rowIndex == 0) runChildren(e);
                break;
            case "rsb:enum":
                List<String> values = new ArrayList<String>();
                if (e.hasAttribute("list")) {
                    String list = format(e.getAttribute("list"));
                    for (String v : list.isEmpty() ? new String[0] : Strings.split(list, e.hasAttribute("separator") ? e.getAttribute("separator") : ",")) {
                        values.add(v);
                    }
                } else {
                    String attr = format(e.getAttribute("attr"));
                    for (int i = 1; lookup(attr + "#" + i) != null; i++) values.add(lookup(attr + "#" + i));
                }
                for (int i = 0; i < values.size(); i++) {
                    variables.put("_index", String.valueOf(i + 1));
                    variables.put("_value", values.get(i));
                    runChildren(e);
                }
                break;
            default:
                throw new QueryException("", "The script element " + e.getTagName() + " is not supported.");
        }
    }

    /** The request of an operation: the statement's inputs, the values set, then the named item's. */
    private ServiceRequest input(String named) {
        ServiceRequest input = items.get("_input").copy();
        for (ServiceRequest item : new ServiceRequest[] { items.get(""), named == null ? null : item(named) }) {
            for (String name : item == null ? new ArrayList<String>() : item.getNames()) input.setValue(name, item.getValue(name));
        }
        return input;
    }

    /** Runs the named operation on the input, handing each row to the sink. */
    private void runOperation(String name, ServiceRequest input, RequestPreparer sink) throws QueryException {
        Supplier<RequestOperation> operation = OPERATIONS.get(name.toLowerCase());
        if (operation == null) throw new QueryException("", "The operation " + name + " is not supported.");
        operation.get().execute(new StatementContext(context, input, sink));
    }

    private ServiceRequest item(String name) {
        return items.computeIfAbsent(name.toLowerCase(), k -> new ServiceRequest());
    }

    private void set(String attr, String value) {
        int dot = attr.indexOf('.');
        String item = dot < 0 ? "" : attr.substring(0, dot);
        String name = attr.substring(dot + 1);
        if (item.equalsIgnoreCase("_connection")) {
            context.getConnection().setProperty(name.replaceFirst("(?i)^_persist_", ""), value);
        } else {
            item(item).setValue(name, value);
        }
    }

    private String lookup(String reference) {
        if (variables.containsKey(reference)) return variables.get(reference);
        int dot = reference.indexOf('.');
        if (dot > 0 && reference.substring(0, dot).equalsIgnoreCase("_connection")) {
            return context.getConnection().getProperty(reference.substring(dot + 1));
        }
        return item(dot < 0 ? "" : reference.substring(0, dot)).getValue(reference.substring(dot + 1));
    }

    /** The text with each [reference | formatter] replaced by its value. */
    String format(String text) throws QueryException {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '[') {
                out.append(text.charAt(i));
                continue;
            }
            int depth = 1;
            int j = i + 1;
            for (; j < text.length() && depth > 0; j++) depth += text.charAt(j) == '[' ? 1 : text.charAt(j) == ']' ? -1 : 0;
            String[] parts = format(text.substring(i + 1, j - 1)).split("\\|");
            String value = lookup(parts[0].trim());
            for (int k = 1; k < parts.length; k++) {
                String f = parts[k].trim();
                int open = f.indexOf('(');
                ScalarFunction formatter = open < 0 || !f.endsWith(")") ? null : FORMATTERS.get(f.substring(0, open).trim().toLowerCase());
                if (!f.startsWith("def(") && formatter == null) throw new QueryException("", "The formatter " + f + " is not supported.");
                String arg = f.substring(open + 1, f.length() - 1).trim();
                if (formatter != null) value = evaluate(formatter, value, arg);
                else if (Strings.isNullOrEmpty(value)) value = arg.replaceAll("^['\"]|['\"]$", "");
            }
            out.append(value == null ? "" : value);
            i = j - 1;
        }
        return out.toString();
    }

    /** The formatter's result for the value, its arguments split at the commas outside quotes. */
    private static String evaluate(ScalarFunction formatter, String value, String arguments) throws QueryException {
        String[] args = arguments.isEmpty() ? new String[0] : arguments.split(",(?=(?:[^']*'[^']*')*[^']*$)");
        for (int i = 0; i < args.length; i++) args[i] = args[i].trim().replaceAll("^['\"]|['\"]$", "");
        try {
            return formatter.evaluate(value == null ? "" : value, args);
        } catch (FunctionException e) {
            throw ProcedureCalls.fault(e);
        }
    }
}
