package PrileZo;

import java.util.List;

/**
 * The PARTITION BY key of a row of a window function. Its values are taken when it is made, so
 * freezing it changes nothing.
 */
public class GroupKey extends IndexKey implements SqlValue {
    public GroupKey(List<Object> values) {
        super(values);
    }

    public void setFrozen(boolean frozen) {
    }

    @Override
    public Object getValue() {
        return getValues();
    }
}
