package PrileZo;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of a row of the engine. As a Frame, the row gives the value of a column that the
 * engine has bound to its position, so the statement's expressions are evaluated over it.
 */
public class BaseRow extends Frame implements Row, Node {
    protected final List<Object> values;
    private int count;

    public BaseRow(int capacity) {
        values = new ArrayList<Object>(capacity);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public ValueExpression get(int index) {
        return (ValueExpression) values.get(index);
    }

    @Override
    public FieldValue getValue(int index) {
        return (FieldValue) values.get(index);
    }

    @Override
    public void set(int index, Object value) {
        values.set(index, value);
    }

    @Override
    public void add(Object value) {
        values.add(value);
    }

    @Override
    public void append(Object value) {
        values.add(value);
    }

    @Override
    public void appendAll(Row row) {
        values.addAll(((BaseRow) row).values);
    }

    @Override
    public void prepend(Object value) {
        values.add(0, value);
    }

    @Override
    public Object remove(int index) {
        return values.remove(index);
    }

    @Override
    public void addCell(Cell cell) {
        values.add(cell);
    }

    /** The key cell at the index. */
    public Cell cellAt(int index) {
        return (Cell) values.get(index);
    }

    public void clear() {
        values.clear();
    }

    @Override
    public void addChild(ValueNode child) {
        values.add(child);
    }

    @Override
    public Row copy() {
        BaseRow copy = new RowSlot(getId());
        copy.values.addAll(values);
        copy.count = count;
        return copy;
    }

    @Override
    public int getId() {
        return 0;
    }

    /** Nothing reads the number a row is emitted as. */
    @Override
    public void setRowNumber(int number) {
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void setCount(int count) {
        this.count = count;
    }

    /** The value of the column the engine bound the reference to; null past the row's end. */
    @Override
    public Object getField(FieldExpression field) {
        int slot = field.getSlot();
        return slot < 0 || slot >= values.size() ? null : ColumnBinding.objectOf((ValueExpression) values.get(slot));
    }

    @Override
    public String getValue(String name) {
        return null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BaseRow && values.equals(((BaseRow) other).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
