package PrileZo;

/**
 * A schema whose fields are found by qualified name.
 */
public interface SchemaSource {
    FieldBinding findField(String qualifiedName) throws FunctionException;
}
