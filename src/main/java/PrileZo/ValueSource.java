package PrileZo;

/**
 * Interface for a "lockable" row value source.
 * A value source can contain
 * data of a row (if value source is locked) or
 * null if there is no data.
 */
public interface ValueSource extends ValueContainer
{

    /**
     * Sets the row data of this value source.
     *
     * @param row the row data
     * @param index the index
     * @param lock the lock flag
     */
    public void setValue(Row row, int index, boolean lock);

    /**
     * Returns true is this value source is empty, i.e. it doesn't shows any
     * data. This is usually used to create non-shared value containers
     * (locks) and prohibit their content show to other row holders.
     *
     * @return true if this value source is empty
     */
    public boolean isEmpty();

    /**
     * Returns true if this value source is locked.
     *
     * @return true if this value source is locked
     */
    public boolean isLocked();

    /**
     * Returns the row data (if it is locked) or null (if it is not locked)
     * @return the row data
     */
    public Row getRow();

    /**
     * Returns true when the value is computed again from the row when the row is emitted (an
     * aggregate's result from its accumulator).
     *
     * @return true for a value computed at emission
     */
    default boolean isNumbered() {
        return true;
    }

}
