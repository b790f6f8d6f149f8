package PrileZo;

import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;

/**
 * The columns and indexes of a table of the catalogue: those of an object's describe (a
 * describeSObject call each time), or the attr declarations of a view script of ScriptRegistry.
 * A table's indexes are its key (the primary one) and its external id columns.
 * CachingMetadataProvider keeps what this one reads.
 */
public class MetadataProvider {
    protected final SalesforceConnection connection;

    public MetadataProvider(ServiceConnection connection) {
        this.connection = (SalesforceConnection) connection;
    }

    public ColumnMetadata[] getColumns(String catalog, String schema, String name) throws Exception {
        Element view = view(name);
        return (view != null ? columns(view, "attr") : MetadataHelper.read(connection, name).getColumns()).toArray(new ColumnMetadata[0]);
    }

    public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
        List<IndexInfo> indexes = new ArrayList<IndexInfo>();
        for (ColumnMetadata m : getColumns(catalog, schema, table)) {
            Column c = (Column) m;
            if (!c.isKey() && !"true".equals(c.getAttribute("externalId"))) continue;
            IndexInfo index = new IndexInfo();
            index.setValue("IndexName", (c.isKey() ? "PK_" : "IX_") + table + "_" + c.getName());
            index.setValue("ColumnName", c.getName());
            index.setValue("IsUnique", String.valueOf(c.isKey() || "true".equals(c.getAttribute("unique"))));
            index.setValue("IsPrimary", String.valueOf(c.isKey()));
            index.setValue("Type", c.isKey() ? "PRIMARY KEY" : "INDEX");
            index.setValue("SortOrder", "A");
            indexes.add(index);
        }
        return indexes.toArray(new IndexInfo[0]);
    }

    /** The script of a view of the registry (an .RSD script but SYS_DATA), or null. */
    static Element view(String name) throws QueryException {
        try {
            if (name == null || name.equalsIgnoreCase("sys_data") || !ScriptRegistry.forSalesforce().hasScript(name + ".rsd")) return null;
        } catch (FunctionException e) {
            throw QueryException.of(e);
        }
        return ScriptInterpreter.load(name + ".rsd");
    }

    /** The columns a script declares (attr or output declarations but '*'), typed by their xs:type. */
    static List<ColumnInfo> columns(Element script, String kind) {
        String title = XPathReader.children(script, "rsb:info").get(0).getAttribute("title");
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        for (ServiceRequest declaration : ScriptInterpreter.getInfo(script, kind)) {
            FieldDescriptor field = new FieldDescriptor();
            field.name = declaration.getValue("name").replace("#", "");
            field.description = declaration.getValue("desc");
            field.type = declaration.getValue("xs:type");
            field.length = Strings.parseInt(declaration.getValue("columnsize"), 0);
            if (field.name.equals("*")) continue;
            ColumnInfo c = new ColumnInfo(field.name, title);
            c.setSqlType(SchemaColumnType.of(field.type).getSqlType());
            c.setAttribute("label", field.description);
            c.setAttribute("length", field.length > 0 ? String.valueOf(field.length) : null);
            c.setAttribute("sf_type", "true".equals(declaration.getValue("key")) ? "id" : field.type);
            c.setAttribute("updateable", String.valueOf(!"true".equals(declaration.getValue("readonly"))));
            c.setAttribute("other:internalname", declaration.getValue("other:internalname"));
            columns.add(c);
        }
        return columns;
    }
}
