package PrileZo;

import java.util.List;

/**
 * A window function as a projection of the engine: it places its state in each output row
 * (seekRow), takes the rows in turn (insertRow) and gives its values once all are in
 * (flushRows), the rows in its sort order when it has one.
 */
public interface RecordSink extends ProjectionOperator, WindowExpression {
    FieldValue seekRow(Row row, Row vector, int column) throws Exception;

    void insertRow(Row row, int count) throws Exception;

    List<Row> flushRows(EvaluationContext context) throws Exception;

    /** Takes the inputs; the first is the function's argument. */
    void setFields(List<FilterOperator> fields);

    /** Its state is in each output row, not in a group's row. */
    @Override
    default boolean isValueSource() {
        return false;
    }

    default boolean isBuffered() {
        return true;
    }

    default boolean isStreaming() {
        return false;
    }

    @Override
    default EvalResult project(Row source, Row destination, int index) throws Exception {
        return seekRow(source, destination, index);
    }

    @Override
    default void accumulate(Row row, int count) throws Exception {
        insertRow(row, count);
    }

    @Override
    default List<Row> finish(Scope query) throws Exception {
        return flushRows(query);
    }

    @Override
    default void setInputs(List<FilterOperator> inputs) {
        setFields(inputs);
    }
}
