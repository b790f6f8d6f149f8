package PrileZo;

/**
 * The state of an aggregate over a group's rows: its value so far and the count of the values
 * taken.
 */
public abstract class AccumulatorValue extends SequenceValue {
    private Object tag;

    protected AccumulatorValue(Object value) {
        super(value);
    }

    /** Sets the accumulator to its defaults. */
    protected void initialize() {
        initDefaults();
    }

    protected void initDefaults() {
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public long getCount() {
        return count;
    }

    public void increment() {
        count++;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
        this.type = sqlType(value);
    }

    /** Compares the values as the driver compares values (numbers, dates, text). */
    public int compareTo(SqlValue other, Scope context) {
        return compareValue(new ColumnBinding(other.getObject(), other.getSqlType()), null);
    }

    @Override
    public int compareValue(ValueExpression other, ResolveContext context) {
        return EvaluationContext.compareObjects(value, objectOf(other));
    }

    /** A copy of the value and the count, of the same class. */
    protected <T extends AccumulatorValue> T copyInto(T copy) {
        copy.value = value;
        copy.type = type;
        copy.count = count;
        return copy;
    }
}
