package PrileZo;

/**
 * A row as a node of values, as a table of rows collects it.
 */
public interface Node {
    void addChild(ValueNode child);
}
