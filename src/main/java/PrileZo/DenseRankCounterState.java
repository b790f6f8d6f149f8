package PrileZo;

/**
 * The state of DENSE_RANK: it stores once when the sort value changes, so ties share a rank and
 * the next rank follows without a gap.
 */
class DenseRankCounterState extends CounterState {
    @Override
    public void update(int count, boolean groupChanged, ReportContext context) {
        if (count != 0) store();
    }

    @Override
    public StateHolder copy() {
        return copyInto(new DenseRankCounterState());
    }
}
