package PrileZo;

/**
 * The state of a ranking function: the number stored so far (from the initial value), which is
 * its result.
 */
public abstract class StateHolder extends AccumulatorValue {
    protected StateHolder(int initial) {
        super(null);
        this.count = initial;
    }

    /** Stores one more. */
    protected void store() {
        count++;
    }

    @Override
    public Object getValue() {
        return count;
    }

    @Override
    public Object getObject() {
        return getValue();
    }

    @Override
    public boolean isNull() {
        return false;
    }

    @Override
    public int getType() {
        return java.sql.Types.BIGINT;
    }

    public abstract Object getResult();

    @Override
    public abstract StateHolder copy();
}
