package PrileZo;

/**
 * A row that expressions are evaluated over: values by record key.
 */
public abstract class Frame {
    /** The value of the key (lower case, '/' and '.' as '_'); null when absent. */
    public abstract String getValue(String name);

    /** The value of the column at the path (Owner.Name is the key owner_name). */
    public Object getField(String path) {
        return getValue(path.replace('.', '_'));
    }

    /** The value of the column the reference reads. */
    public Object getField(FieldExpression field) {
        return getField(field.getColumnName());
    }
}
