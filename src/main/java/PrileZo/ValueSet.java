package PrileZo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Named values as the procedure operations read and write them: a plain name x or the values of a
 * multi-valued name, x#1, x#2, ... (ServiceRequest holds them). An indexed row takes its values by
 * position, each placed under the name its column index maps to it.
 */
public abstract class ValueSet extends Frame {
    private Map<String, Integer> columnIndexes;

    public abstract void setValue(String name, String value);

    public abstract List<String> getNames();

    /** The value of the name, or its first value when it is multi-valued. */
    public String get(String name) {
        return getValue(name) != null ? getValue(name) : getValue(name + "#1");
    }

    public void set(String name, String value) {
        setValue(name, value);
    }

    /** Sets value number index (from 0) of the multi-valued name. */
    public void setAt(String name, String value, int index) {
        setValue(name + "#" + (index + 1), value);
    }

    /** The number of values of the name: those of x#1, x#2, ..., or one for a plain value. */
    public int count(String name) {
        int count = 0;
        while (getValue(name + "#" + (count + 1)) != null) count++;
        return count == 0 && getValue(name) != null ? 1 : count;
    }

    public List<String> keys() {
        return new ArrayList<String>(getNames());
    }

    /** The flag is not used: a row is indexed once its column indexes are set. */
    public void setIndexed(boolean indexed) {
    }

    public void setColumnIndexes(Map<String, Integer> columnIndexes) {
        this.columnIndexes = columnIndexes;
    }

    /** Sets the values by position, in the order of their positions. */
    public void setValues(List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            for (Map.Entry<String, Integer> e : columnIndexes.entrySet()) {
                if (e.getValue() == i) setValue(e.getKey(), values.get(i));
            }
        }
    }
}
