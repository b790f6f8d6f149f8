/*
 * Computes a per-row value from rows as they stream in, either as one running value over all rows,
 * per group of a key field, or in the order of a sort field. Without a sort field, insertRow
 * accumulates at once and copies the current value at the frame column into each row. With a sort
 * field, rows wait in an ordered map, and flushRows walks them, starting a new basis row whenever
 * the sort value changes and restarting the sequence when the group changes. accumulateRow hands
 * the argument value, change, partition flag and row count to evaluateFrame through fields that
 * evaluate and the get...Arg overrides return. open moves key and sort arguments into fields and
 * leaves the sink inactive.
 */
package PrileZo;

import java.util.ArrayList;
import java.util.List;

class MergeRecordSink extends AggregateExpression implements RecordSink {

    public MergeRecordSink(ExpressionElement element,
                           FilterOperator parent) {
        super(element, parent);
        List arguments = element.getChildren();
        // With no arguments, a default literal is put in as the only argument.
        if (arguments == null || arguments.size() == 0)
            replaceExpression(null, new ArgumentNode(Literal.getDefault(), this, ""));
    }

    private static void putAt(Row dataRow, int column, FieldValue value) {
        dataRow.set(column, value);
    }

    private void accumulateRow(Row row, Row vector, int change,
                               boolean newPartition, int rows) throws Exception {

        // The vector row's frame column is set first; evaluateFrame(null) then reads argumentValue
        // through evaluate and the counts through the get...Arg overrides.
        int column = getFrameStart();
        setValue(vector, column, false);
        argumentValue = row.getValue(fieldIndex);
        sortChange = change;
        this.newPartition = newPartition;
        partitionRows = rows;
        evaluateFrame(null);
    }

    @Override
    public FieldValue seekRow(Row row, Row vector, int column) throws Exception {
        setFrameStart(column);
        setValue(vector, column, true);
        return evaluateFrame(row);
    }

    @Override
    public void insertRow(Row row, int count) throws Exception {
        // In running mode the first row becomes the shared running row, every row is accumulated
        // into it, and the running value at the frame column is copied into the incoming row.
        if (keyField == null && sortField == null) {
            activate();
            if (currentRow == null)
                currentRow = row;
            accumulateRow(row, currentRow, 0, false, count);
            int column = getFrameStart();
            FieldValue value = currentRow.getValue(column);
            putAt(row, column, value);
        } else {
            if (keyField != null) {
                // True when there is no sort field; values are then accumulated here, otherwise
                // they wait for flushRows.
                boolean sortSpecified = sortField == null;
                activate();

                GroupKey key = (GroupKey) keyField.evaluateRow(row);
                key.setFrozen(true);
                Row curRow = rowMap.lookup(key);
                if (curRow == null) {
                    // A group's first row becomes its group row with count 0, raised to 1 just
                    // below; later rows of the group only raise the count.
                    row.setCount(0);
                    rowMap.register(key, (GroupRow) row);

                    if (sortSpecified)
                        accumulateRow(row, row, 0, true, count);
                    curRow = row;
                } else {
                    if (sortSpecified) {
                        accumulateRow(row, curRow, 0, false, count);

                        int column = getFrameStart();
                        FieldValue value = curRow.getValue(column);
                        putAt(row, column, value);
                    }
                }
                curRow.setCount(curRow.getCount() + 1);
            }

            if (sortField != null) {
                // The local sortField shadows the field. The key stays unfrozen while stored, and
                // flushRows freezes it only around comparisons.
                SortKey sortField = (SortKey) this.sortField.evaluateRow(row);
                sortField.setFrozen(false);
                sortedMap.put(sortField, row);
            }
        }
    }

    @Override
    public List<Row> flushRows(EvaluationContext context) throws Exception {

        activate();

        // Without a sort field the values are already in the rows, so no list is returned. Each
        // group row, or the running row when rows came, is evaluated once; the registry and the
        // running row are cleared, and the sink is inactive until the next rows, as after open.
        if (sortField == null) {
            if (keyField == null) {
                if (currentRow != null)
                    evaluateRow(currentRow);
                currentRow = null;
            } else {
                for (GroupRow group :
                     rowMap.values()) {
                    evaluateRow(group);
                }
                rowMap.clear();
            }
            deactivate();
            return null;
        }

        ArrayList list = new ArrayList();
        GroupRow prevKey = null;
        Row basisRow = null;
        SortKey prevSort = null;
        // Starts as the total number of sorted rows and is replaced by the group's row count at
        // each group change, including the first row when there is a key field.
        int numberOfRows = sortedMap.keys().size();

        for (SortKey sortField : sortedMap.keys()) {
            Row row = sortedMap.get(sortField);


            list.add(row);

            int change;
            // The first row is its own basis and counts as a change, so the block below runs for
            // it.
            if (prevSort == null) {
                basisRow = row;
                prevSort = sortField;
                change = 1;
            } else {
                sortField.setFrozen(true);

                try {
                    change = sortField.compare(prevSort, context);

                    // prevSort moves only on a real change, so rows with equal sort values all
                    // compare against the first row of their run.
                    if (change != 0)
                        prevSort = sortField;
                } finally {
                    sortField.setFrozen(false);
                }
            }

            // A changed sort value starts a new basis row; a changed group restarts the sequence
            boolean rollover = false;
            // For example, sort values 5, 5, 7 in one group give changes 1, 0 and non-zero, so the
            // first two rows share one basis row and the third gets a new one.
            if (change != 0) {
                if (keyField != null) {
                    GroupKey key = (GroupKey) keyField.evaluateRow(row);
                    key.setFrozen(true);
                    Row groupRow = rowMap.lookup(key);

                    if (groupRow != prevKey) {
                        prevKey = (GroupRow) groupRow;
                        rollover = true;
                        numberOfRows = groupRow.getCount();
                    }
                }

                // Each change works on a copy of the basis row, and its sequence value is saved
                // before evaluateRow runs and written back after. On a group change the saved
                // value is reset and change forced to 1.
                basisRow = basisRow.copy();
                SequenceValue sequenceValue = ((SequenceValue)
                        basisRow.getValue(getFrameStart())).copy();
                evaluateRow(basisRow);
                if (rollover) {
                    sequenceValue.reset();
                    change = 1;
                }
                int column = getFrameStart();
                putAt(basisRow, column, sequenceValue);
            }

            accumulateRow(row, basisRow, change, rollover, numberOfRows);

            int column = getFrameStart();
            SequenceValue sequenceValue = (SequenceValue) basisRow.getValue(column);
            // When the function does not require order, each row gets its own copy of the sequence
            // value; otherwise rows share the basis row's object.
            if (!requiresOrder())
                sequenceValue = sequenceValue.copy();
            putAt(row, column, sequenceValue);
        }

        // The last basis row is evaluated once more after the loop.
        if (basisRow != null)
            evaluateRow(basisRow);
        sortedMap.clear();
        // The groups are counted anew for the next rows, as without a sort field.
        if (keyField != null)
            rowMap.clear();
        return list;
    }


    @Override
    public List<Expression> getNodes() {
        return super.getNodes();
    }

    @Override
    public void open(EvaluationContext context) throws Exception {
        super.open(context);

        List arguments = getArguments();

        if (arguments != null) {
            // The arguments are copied first, so calling replaceExpression for each one does not
            // act on the list being looped over.
            List<ExpressionNode> args = new ArrayList<ExpressionNode>();
            args.addAll(arguments);

            for (ExpressionNode arg : args) {
                if (arg.isKeyField()) {
                    // A key argument gets a fresh group registry and a sort argument a fresh
                    // ordered map; every argument, of any kind, is then passed to
                    // replaceExpression with null.
                    this.rowMap = new HashObjectRegistry(context);
                    keyField = arg;
                } else if (arg.isSortField()) {
                    sortedMap = new OrderedSimpleMap(context);
                    sortField = arg;
                }

                this.replaceExpression(arg, (ExpressionNode) null);
            }
        }

        validateArguments(keyField, sortField);
        deactivate();
    }

    @Override
    protected List<SqlValue> evaluateArgs(Row row)
            throws Exception {
        // Returns null, because argument values reach evaluation through the fields set in
        // accumulateRow.
        return null;
    }

    @Override
    protected SqlValue computeValue(Row row)
            throws Exception {
        return super.computeValue(row);
    }

    @Override
    protected SqlValue evaluate(Row row) throws Exception {
        // A null row yields the value stored by accumulateRow.
        return (row == null) ? this.argumentValue : super.evaluate(row);
    }

    @Override
    protected int getIntArg() throws Exception {
        return this.sortChange;
    }

    @Override
    protected boolean getBoolArg() throws Exception {
        return this.newPartition;
    }

    @Override
    protected int getDefaultIntArg() throws Exception {
        return this.partitionRows;
    }

    @Override
    public boolean isAggregateFunction() {
        return false;
    }

    @Override
    public boolean isBuffered() {
        return false;
    }

    @Override
    public boolean isStreaming() {
        return true;
    }

    @Override
    public void setFields(List<FilterOperator> fields) {
        // Only the first field counts; its frame start is the column accumulateRow reads the
        // argument value from.
        if (fields.size() > 0)
            fieldIndex = fields.get(0).getFrameStart();
    }

    private ObjectRegistry rowMap;
    private SimpleMap<SortKey, Row> sortedMap;
    private Row currentRow;
    private FilterOperator keyField;
    private FilterOperator sortField;
    private FieldValue argumentValue;
    private int sortChange;
    private boolean newPartition;
    private int partitionRows;
    private int fieldIndex;

}
