package PrileZo;

/**
 * The column a named type refers to: its name, value, literal text and java.sql type.
 */
public interface ResolvedType {
    String getName();

    Object getValue();

    String getLiteral();

    int getSqlType();
}
