package PrileZo;

/**
 * A row of the engine: its values in column order, the id it was read with and the number it
 * is emitted as. A joined row holds the columns of each table of the join in turn.
 */
public interface Row extends DataRow {
    int size();

    ValueExpression get(int index);

    FieldValue getValue(int index);

    void set(int index, Object value);

    void add(Object value);

    void append(Object value);

    void appendAll(Row row);

    void prepend(Object value);

    Object remove(int index);

    void addCell(Cell cell);

    Row copy();

    int getId();

    void setRowNumber(int number);

    int getCount();

    void setCount(int count);
}
