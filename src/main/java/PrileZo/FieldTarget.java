package PrileZo;

/**
 * Where a bound field points: its path and name.
 */
public interface FieldTarget {
    void setPath(String path);

    void setName(String name);
}
