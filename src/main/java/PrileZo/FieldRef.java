package PrileZo;

/**
 * A column as SOQL names it: its path, the object the path starts from and the field's own name.
 */
public class FieldRef {
    public final String path;
    public final String entityName;
    public final String fieldName;

    public FieldRef(String path, String entityName, String fieldName) {
        this.path = path;
        this.entityName = entityName;
        this.fieldName = fieldName;
    }
}
