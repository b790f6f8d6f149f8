package PrileZo;

/**
 * A value of a row of a table of rows: the value read for a column of a java.sql type. The
 * settings are not used.
 */
public class ValueNode extends ColumnBinding {
    public ValueNode(Object value, int type, Object settings) {
        super(value, type);
    }
}
