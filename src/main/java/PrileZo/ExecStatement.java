package PrileZo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.w3c.dom.Element;

/**
 * EXEC Name(...): runs the stored procedure's script (Name.rsb of ScriptRegistry) with the values
 * given for its inputs. A multi-valued input (name#) takes each value given under its name as
 * the next of name#1, name#2, ...; an input that is not given takes its default, and a required
 * one is refused. The rows of the script are the result, with the columns of its outputs (those
 * of its rows when it declares '*' or none).
 */
public class ExecStatement extends SqlStatement {
    private final String name;
    private final List<String[]> parameters = new ArrayList<String[]>();

    public ExecStatement(String name) {
        this.name = name;
    }

    public void addParameter(String name, String value) {
        parameters.add(new String[] { name, value });
    }

    @Override
    public ResultCursor execute(DatabaseConnection connection, int maxRows) throws Exception {
        Element script = ScriptInterpreter.load(name + ".rsb");
        List<ServiceRequest> inputs = ScriptInterpreter.getInfo(script, "input");
        ServiceRequest input = new ServiceRequest();
        for (String[] p : parameters) {
            boolean multi = false;
            for (ServiceRequest declaration : inputs) multi |= declaration.getValue("name").equalsIgnoreCase(p[0] + "#");
            if (multi) input.addValue(p[0], p[1]);
            else input.setValue(p[0], p[1]);
        }
        for (ServiceRequest declaration : inputs) {
            String declared = declaration.getValue("name");
            String base = declared.replace("#", "");
            if (declared.equals("*") || input.count(base) > 0) continue;
            if (declaration.getValue("default") != null) {
                input.setValue(declared.endsWith("#") ? base + "#1" : base, declaration.getValue("default"));
            } else if ("true".equalsIgnoreCase(declaration.getValue("required"))) {
                throw ErrorFactory.create("300", "The attribute {0} is required by {1}.", base, name);
            }
        }
        Hashtable<String, Object> objects = new Hashtable<String, Object>();
        ResultCursor cursor = new ResultCursor(connection, script, input, objects, null, maxRows);
        List<ColumnInfo> outputs = MetadataProvider.columns(script, "output");
        for (ColumnInfo c : outputs) {
            String value = c.getAttribute("other:internalname") == null ? c.getName() : c.getAttribute("other:internalname");
            cursor.addColumn(c, c.getName(), c.getName(), new ColumnReference((String) null, value));
        }
        if (outputs.size() < ScriptInterpreter.getInfo(script, "output").size() || outputs.isEmpty()) cursor.addColumnsOfRows();
        else cursor.getColumns();
        return cursor;
    }
}
