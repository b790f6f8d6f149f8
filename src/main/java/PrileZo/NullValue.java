package PrileZo;

/**
 * NULL in a row of the engine: the values an outer join gives for the side without a match.
 */
public class NullValue extends ColumnBinding {
    public NullValue(DataType type) {
        super(null, java.sql.Types.NULL);
    }
}
