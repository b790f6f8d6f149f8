package PrileZo;

import java.util.ArrayDeque;
import java.util.List;

/**
 * The rows of a SELECT the engine runs: fetched from the first join cursor of its plan a batch
 * at a time, each output column read through a result column bound to its position.
 */
public class EngineCursor extends ResultCursor {
    private final Cursor first;
    private final SelectNode.SubqueryColumn[] resultColumns;
    private final ArrayDeque<Row> rows = new ArrayDeque<Row>();
    private Row row;
    private boolean started;
    private boolean done;

    /** The rows of the first cursor; their first columns (count) are the output, the rest hidden values. */
    public EngineCursor(DatabaseConnection database, SelectQuery query, Cursor first, int count, int maxRows) {
        super(database, null, null, null, query, maxRows);
        this.first = first;
        Column[] columns = java.util.Arrays.copyOf(first.getColumns(), count);
        resultColumns = new SelectNode.SubqueryColumn[columns.length];
        for (int i = 0; i < columns.length; i++) {
            resultColumns[i] = new SelectNode.SubqueryColumn(columns[i].getColumnName(), columns[i].getLabel());
            resultColumns[i].bindMetadata(i, columns[i]);
            Column c = (Column) resultColumns[i].getResultColumn(i, 0);
            addColumn(c, c.getColumnName(), c.getColumnLabel(), null);
        }
    }

    @Override
    public boolean isRowAvailable(int mode) throws QueryException {
        try {
            while (!closed && rows.isEmpty() && !done && (mode != FetchMode.DEFAULT || !started)) {
                done = !first.runFetch(!started);
                started = true;
                List<Row> batch = first.getRows();
                rows.addAll(batch);
            }
        } catch (QueryException e) {
            throw e;
        } catch (Exception e) {
            throw new QueryException("", Strings.getMessage(e), e);
        }
        if (mode == FetchMode.DEFAULT) return !rows.isEmpty();
        row = closed || rows.isEmpty() || maxRows > 0 && rowCount >= maxRows ? null : rows.poll();
        if (row != null) rowCount++;
        return row != null;
    }

    @Override
    public Object getValue(int column) throws QueryException {
        if (row == null) throw new QueryException("", "There is no current row.");
        try {
            return ColumnBinding.text(ColumnBinding.objectOf(resultColumns[column].fetchValue(row)));
        } catch (Exception e) {
            throw new QueryException("", Strings.getMessage(e), e);
        }
    }

    @Override
    public Column[] getColumns() {
        return java.util.Arrays.copyOf(first.getColumns(), resultColumns.length);
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        rows.clear();
        try {
            first.close(true);
        } catch (Exception e) {
            // the cursors hold nothing that a failed close leaves open
        }
    }
}
