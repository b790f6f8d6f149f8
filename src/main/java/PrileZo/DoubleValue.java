package PrileZo;

/**
 * A double as a value; NULL for a null Double.
 */
public class DoubleValue extends ColumnBinding implements NumericValue {
    public DoubleValue(Double value) {
        super(value, java.sql.Types.DOUBLE);
    }

    @Override
    public Double getNumber() {
        return (Double) value;
    }
}
