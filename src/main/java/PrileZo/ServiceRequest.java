package PrileZo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Named values: the request of an operation, a row it gives, an item of a script. Names compare
 * without regard to case; a value of a multi-valued name x is kept as x#1, x#2, ... The rows of
 * one operation share their column map. A record writer renders it as a Record.
 */
public class ServiceRequest extends ValueSet implements Record {
    private final HashMap<String, Integer> columns;
    private final ArrayList<String> names;
    private final ArrayList<String> values = new ArrayList<String>();

    public ServiceRequest() {
        this(new HashMap<String, Integer>(), new ArrayList<String>());
    }

    private ServiceRequest(HashMap<String, Integer> columns, ArrayList<String> names) {
        this.columns = columns;
        this.names = names;
    }

    /** An empty row with the columns of this one. */
    public ServiceRequest newRow() {
        return new ServiceRequest(columns, names);
    }

    /** A row with the values of this one. */
    public ServiceRequest copy() {
        ServiceRequest copy = new ServiceRequest();
        for (String name : names) copy.setValue(name, getValue(name));
        return copy;
    }

    @Override
    public void setValue(String name, String value) {
        String key = name.toLowerCase();
        Integer index = columns.get(key);
        if (index == null) {
            index = names.size();
            columns.put(key, index);
            names.add(name);
        }
        while (values.size() <= index) values.add(null);
        values.set(index, value);
    }

    @Override
    public String getValue(String name) {
        Integer index = columns.get(name.toLowerCase());
        return index == null || index >= values.size() ? null : values.get(index);
    }

    /** Sets the value of the name, as setValue does. */
    public void add(String name, String value) {
        setValue(name, value);
    }

    /** Sets value number index (from 0) of the multi-valued name. */
    public void setIndexedValue(String name, String value, int index) {
        setAt(name, value, index);
    }

    /** Adds a value to the multi-valued name. */
    public void addValue(String name, String value) {
        int count = 0;
        while (getValue(name + "#" + (count + 1)) != null) count++;
        setIndexedValue(name, value, count);
    }

    /** The column of each name (lower case): the operations rename columns through it. */
    public HashMap<String, Integer> getColumnMap() {
        return columns;
    }

    @Override
    public List<String> getNames() {
        return names;
    }

    @Override
    public Vector getFieldNames(String namespace, boolean indexed) {
        Vector<String> fields = new Vector<String>();
        for (String name : names) {
            String field = indexed ? name : name.replaceFirst("#\\d+$", "");
            if ((namespace == null || field.startsWith(namespace + ":")) && !fields.contains(field)) fields.add(field);
        }
        return fields;
    }

    @Override
    public Vector getValues(String name, boolean all) {
        Vector<String> values = new Vector<String>();
        if (getValue(name) != null) values.add(getValue(name));
        for (int i = 1; getValue(name + "#" + i) != null && (all || values.isEmpty()); i++) values.add(getValue(name + "#" + i));
        return values.isEmpty() ? null : values;
    }
}
