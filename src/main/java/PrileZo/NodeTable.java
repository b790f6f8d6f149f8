package PrileZo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A table of rows under their keys (their values): each row once, in the order it came in.
 */
public class NodeTable extends LinkedHashMap<NodeKey, Node> {
    /** The capacity and conversion are not used. */
    public NodeTable(int capacity, ConversionContext conversion) {
    }

    public void addNode(Node node) {
        List<Object> values = new ArrayList<Object>();
        for (int i = 0; i < ((Row) node).size(); i++) values.add(((Row) node).get(i).getValue());
        put(new NodeKey(values), node);
    }

    /** Whether the table takes a row of the key. */
    public boolean accepts(NodeKey key) {
        return true;
    }

    /** The values of the column in the rows, as literals. */
    public List<Expression> getValues(int column) {
        List<Expression> values = new ArrayList<Expression>();
        for (Node node : values()) {
            Object v = ((Row) node).get(column).getValue();
            values.add(new Literal(v == null ? DataType.NULL : v instanceof Number ? DataType.NUMBER : DataType.STRING, ColumnBinding.text(v)));
        }
        return values;
    }
}
