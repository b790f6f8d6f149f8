package PrileZo;

import java.util.Collections;
import java.util.List;

/**
 * An operator of the engine over its rows: the run-time face of an expression. It gives a value
 * (a select item), a match (a condition) or a key (grouping, order) for a row; the join cursors
 * ask what kind it is, bind it to the query (prepare), place its value in the row (setOffset) and
 * describe its column.
 */
public interface FilterOperator {
    EvalResult evaluate(DataRow row) throws Exception;

    /** The value over a row of the engine's output (a window function's key). */
    default EvalResult evaluateRow(Row row) throws Exception {
        return evaluate(row);
    }

    /** The value over a row the engine has buffered (a group's row). */
    default EvalResult evaluateBuffered(DataRow row) throws Exception {
        return evaluate(row);
    }

    /** The ON condition of a joined table (getTableName). */
    default boolean isJoinFilter() {
        return false;
    }

    /** A grouping key. */
    default boolean isKeyFilter() {
        return false;
    }

    default boolean isOrderFilter() {
        return false;
    }

    default boolean isBuildFilter() {
        return false;
    }

    default boolean isPostFilter() {
        return false;
    }

    default boolean isValueSource() {
        return this instanceof ValueSource;
    }

    default void prepare(Scope query) throws Exception {
    }

    /** The position of the operator's value in the engine's row. */
    default void setOffset(int offset) {
    }

    default int getFrameStart() {
        return -1;
    }

    default void bindRegistry(ObjectRegistry registry) {
    }

    default List<ColumnRef> getColumnRefs() {
        return Collections.emptyList();
    }

    default FilterOperator getParent() {
        return null;
    }

    default List<FilterOperator> getOperands() {
        return Collections.singletonList(this);
    }

    default String getTableName() {
        return null;
    }

    /** The result column of the operator's value at the position. */
    Column toColumn(int index, int column);

    default boolean isAggregateWithArg() {
        return false;
    }
}
