package PrileZo;

/**
 * The state of ROW_NUMBER: it stores once on every row, ties or not, from 1 in each partition.
 */
class RowNumberCounterState extends CounterState {
    @Override
    public void update(int count, boolean groupChanged, ReportContext context) {
        store();
    }

    @Override
    public StateHolder copy() {
        return copyInto(new RowNumberCounterState());
    }
}
