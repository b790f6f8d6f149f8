package PrileZo;

import java.util.List;

/**
 * The literal value, or list of values, a comparison compares with.
 */
public class RecordLookup {
    private String value;
    private List<String> values;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }
}
