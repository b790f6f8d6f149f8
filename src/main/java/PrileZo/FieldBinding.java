package PrileZo;

/**
 * A field bound by name to a schema: its target (path and name) and how it applies to another
 * schema.
 */
public interface FieldBinding {
    FieldTarget getTarget();

    void apply(SchemaSource destination) throws FunctionException;
}
