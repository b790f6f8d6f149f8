/*
 * Evaluates a SQL aggregate or ranking function over rows. initialize picks an Aggregator by the
 * function name, and setValue binds that aggregator to the accumulator slot at an index of a Row.
 * computeValue feeds each row's argument value into it, and evaluateRow turns the bound slot into
 * the final value. The nested Aggregator subclasses share this protocol and differ in the
 * accumulator they create, how accumulate folds in a value and how finish turns the state into a
 * result. initialize must run before anything that reads the aggregator, and setValue must run
 * before computeValue and evaluateRow so the accumulator and its index are bound.
 */
package PrileZo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the primary argument apart from the list of extra arguments. The constructor puts the
 * function call itself into that list, and the primary argument arrives later through
 * replaceExpression; initialize then requires it to be non-null.
 */
class AggregateExpression extends FunctionExpression implements ValueSource {
    /**
     * Shared by every instance. Each star argument without an alias takes the current value and
     * raises it, so generated names differ across expressions.
     */
    private static int count = 1;
    private Aggregator aggregator;
    /**
     * Source of the explicit alias, and input to the generated alias in getAlias.
     */
    private FunctionCall function;
    private Expression argument;
    private List<Expression> arguments;
    /**
     * Set when the primary argument was '*'. createAggregator then allows only COUNT and
     * LONG_COUNT, and replaceExpression ignores later replacements unless this is a
     * WindowExpression.
     */
    private boolean starArgument = false;
    /**
     * The frame bounds are only stored and returned here; nothing in this class reads them.
     */
    private int frameStart;
    private int frameEnd;
    /**
     * Row last passed to setValue, returned by getRow.
     */
    private Row row;
    /**
     * Result column built by the first createColumn call and reused after that.
     */
    private Column column;
    /**
     * When false, computeValue passes null to aggregate, which returns the accumulator unchanged.
     */
    private boolean active;

    /**
     * Base of the per-function strategies. One instance serves one expression, and bindAccumulator
     * swaps its accumulator and index, so it works on one slot at a time.
     */
    public abstract static class Aggregator {
        private Column column;
        private AccumulatorValue accumulator;
        /**
         * Slot position read by evaluate and set by bindAccumulator.
         */
        private int index;
        private Scope scope;

        protected Aggregator(Column column, Scope scope) {
            this.column = column;
            this.scope = scope;
        }

        /**
         * Always throws. It is shared by the aggregators whose functions need ORDER BY in the OVER
         * clause.
         */
        protected static void throwOrderByRequired(String method) throws Exception {
            throw new Exception("ORDER BY is mandated in the OVER clause for the function " + method + ".");
        }

        /**
         * By default any call is accepted; the rank, percent-rank and NTILE subclasses override
         * this to demand a sort field.
         */
        public void validateCall(String method, FilterOperator argument, FilterOperator keyField, FilterOperator sortField) throws Exception {
        }

        protected Scope getContext() {
            return this.scope;
        }

        /**
         * Folds one non-null value into the accumulator and returns the value to report so far.
         * direction, partition and index come from computeValue's hooks, and only the rank,
         * percent-rank and NTILE aggregators read them.
         */
        public abstract SqlValue accumulate(AccumulatorValue accumulatorValue, SqlValue value, List<SqlValue> arguments, int direction, boolean partition, int index) throws Exception;

        /**
         * By default the state is returned as is; the average, variance and median subclasses
         * compute the final value here.
         */
        public SqlValue finish(AccumulatorValue accumulatorValue) throws Exception {
            return accumulatorValue;
        }

        /**
         * When the row has no entry at index yet, a fresh accumulator is returned but not stored
         * in the row. Otherwise the existing entry is cast, so that slot must hold an
         * AccumulatorValue.
         */
        public AccumulatorValue getAccumulator(Row data, int index, boolean partition) {
            if (data.size() <= index) {
                return new SimpleAccumulator(null);
            }
            return (AccumulatorValue) data.get(index);
        }

        /**
         * A Java null or SQL NULL input skips accumulate, so NULLs change no aggregate, and COUNT
         * counts only non-null values.
         */
        public SqlValue aggregate(SqlValue obj, List<SqlValue> arguments, int direction, boolean partition, int index) throws Exception {
            if (obj == null || obj.isNull()) {
                return this.accumulator;
            }
            return accumulate(this.accumulator, obj, arguments, direction, partition, index);
        }

        /**
         * Reads the slot at the index saved by the last bindAccumulator rather than the
         * accumulator field, so it finishes whatever the row holds there.
         */
        public SqlValue evaluate(Row data) throws Exception {
            return finish((AccumulatorValue) data.get(this.index));
        }

        public int getType() {
            return this.column == null ? -99 : this.column.getType();
        }

        /**
         * Must precede aggregate and evaluate, because it sets both the accumulator and the slot
         * index they use.
         */
        public void bindAccumulator(Row data, int index, boolean mode) {
            this.index = index;
            this.accumulator = getAccumulator(data, index, mode);
        }

        /**
         * The default is false; several subclasses override this to return true.
         */
        public boolean requiresOrder() {
            return false;
        }
    }

    /**
     * Reuses the sum accumulation and divides at the end. Example: inputs 2, 4 and 6 leave a sum
     * of 12 and a count of 3, and finish divides 12 by 3 to give 4.
     */
    class AverageAggregator extends SumAggregator {
        private int cachedType = -99;

        public AverageAggregator(Column column, Scope scope) {
            super(column, scope);
        }

        /**
         * Divisor used by finish; the sample variance subclass lowers it by one.
         */
        protected long counterValue(AccumulatorValue accumulatorValue) {
            return accumulatorValue.getCount();
        }

        /**
         * Hook applied to the quotient; the standard deviation subclasses take its square root
         * here.
         */
        protected Object extractValue(SqlValue obj) {
            return obj.getObject();
        }

        @Override
        public SqlValue accumulate(AccumulatorValue accumulatorValue, SqlValue value, List<SqlValue> arguments, int direction, boolean partition, int index) throws Exception {
            return super.accumulate(accumulatorValue, value, arguments, direction, partition, index);
        }

        @Override
        public SqlValue finish(AccumulatorValue accumulatorValue) throws Exception {
            // An empty group leaves the accumulator null, and it is returned without dividing.
            if (accumulatorValue == null || accumulatorValue.isNull()) {
                return accumulatorValue;
            }
            // The quotient is written back into the same accumulator object, replacing the sum it
            // held.
            accumulatorValue.setValue(extractValue(ValueArithmetic.divide(accumulatorValue, counterValue(accumulatorValue))));
            return accumulatorValue;
        }

        @Override
        public int getType() {
            // -99 marks the type as not yet cached. The result is DOUBLE whatever the column type is.
            if (this.cachedType != -99) {
                return this.cachedType;
            }
            this.cachedType = Types.DOUBLE;
            return this.cachedType;
        }
    }

    /**
     * Counts non-null inputs. The count lives in the accumulator's counter and is mirrored into
     * its value.
     */
    class CountAggregator extends Aggregator {
        /**
         * Set from the partition flag on each getAccumulator call. While it is true, accumulate
         * leaves the count alone.
         */
        private boolean partitioned;

        public CountAggregator(Scope scope) {
            super(null, scope);
        }

        protected Object counterValue(AccumulatorValue accumulatorValue) {
            // Narrows the long counter to an int; LongCountAggregator overrides this to keep a
            // Long.
            return Integer.valueOf((int) accumulatorValue.getCount());
        }

        @Override
        public AccumulatorValue getAccumulator(Row data, int index, boolean partition) {
            this.partitioned = partition;
            if (data.size() <= index) {
                // A new count starts at 0 rather than null, so a group with no non-null inputs
                // reports 0.
                return new SimpleAccumulator(Integer.valueOf(0));
            }
            return (AccumulatorValue) data.get(index);
        }

        @Override
        public SqlValue accumulate(AccumulatorValue accumulatorValue, SqlValue value, List<SqlValue> arguments, int direction, boolean partition, int index) throws Exception {
            if (this.partitioned) {
                return accumulatorValue;
            }
            // Example: a count of 2 becomes 3, and the value is set to Integer 3.
            accumulatorValue.increment();
            accumulatorValue.setValue(counterValue(accumulatorValue));
            return accumulatorValue;
        }

        @Override
        public boolean requiresOrder() {
            return true;
        }

        @Override
        public int getType() {
            return Types.INTEGER;
        }
    }

    /**
     * Inherits the ORDER BY check and the update from RankAggregator. The true flag passed to the
     * superclass has no effect here, because getAccumulator is overridden.
     */
    class DenseRankAggregator extends RankAggregator {
        public DenseRankAggregator(Column column, Scope scope) {
            super(column, scope, true);
        }

        @Override
        public AccumulatorValue getAccumulator(Row data, int index, boolean partition) {
            if (data.size() <= index) {
                // accumulate in RankAggregator casts this fresh state to CounterState.
                return new DenseRankCounterState();
            }
            return (AccumulatorValue) data.get(index);
        }
    }

    /**
     * Percent rank keeps a RatioAccumulator that starts at 0.0 and requires ORDER BY.
     */
    class PercentRankAggregator extends Aggregator {
        public PercentRankAggregator(Column column, Scope scope) {
            super(column, scope);
        }

        @Override
        public AccumulatorValue getAccumulator(Row data, int index, boolean partition) {
            if (data.size() <= index) {
                return new RatioAccumulator(0.0d);
            }
            return (AccumulatorValue) data.get(index);
        }

        @Override
        public void validateCall(String method, FilterOperator argument, FilterOperator keyField, FilterOperator sortField) throws Exception {
            if (sortField == null) {
                Aggregator.throwOrderByRequired(method);
            }
        }

        /**
         * The state is updated from the row index, the partition flag and whether direction is
         * nonzero; the input value itself is not read.
         */
        @Override
        public SqlValue accumulate(AccumulatorValue accumulatorValue, SqlValue value, List<SqlValue> arguments, int direction, boolean partition, int index) throws Exception {
            ((RatioAccumulator) accumulatorValue).update(index, partition, direction != 0);
            return accumulatorValue;
        }

        @Override
        public boolean requiresOrder() {
            return true;
        }

        @Override
        public int getType() {
            return Types.DOUBLE;
        }
    }

    /**
     * Same counting as CountAggregator, but the count is reported as a Long with type BIGINT.
     */
    class LongCountAggregator extends CountAggregator {

        public LongCountAggregator(Scope scope) {
            super(scope);
        }

        @Override
        protected Object counterValue(AccumulatorValue accumulatorValue) {
            return Long.valueOf(accumulatorValue.getCount());
        }

        @Override
        public int getType() {
            return Types.BIGINT;
        }
    }

    /**
     * Keeps the largest value under the scope's comparison. Example: holding 5, an input of 7
     * compares greater and is kept, while a later 3 leaves 7 in place.
     */
    class MaxAggregator extends Aggregator {
        public MaxAggregator(Column column, Scope scope) {
            super(column, scope);
        }

        @Override
        public SqlValue accumulate(AccumulatorValue accumulatorValue, SqlValue value, List<SqlValue> arguments, int direction, boolean partition, int index) throws Exception {
            SqlValue greaterVal = accumulatorValue;
            if (accumulatorValue.isNull()) {
                greaterVal = value;
            } else if (accumulatorValue.compareTo(value, getContext()) < 0) {
                greaterVal = value;
            }
            // Only the underlying object is copied into the accumulator, so the row's slot keeps
            // the same accumulator object.
            accumulatorValue.setValue(greaterVal.getObject());
            return accumulatorValue;
        }

        @Override
        public boolean requiresOrder() {
            return true;
        }
    }

    /**
     * Mirror of MaxAggregator: an input that compares smaller than the held value replaces it, and
     * the first non-null input is always taken.
     */
    class MinAggregator extends Aggregator {
        public MinAggregator(Column column, Scope scope) {
            super(column, scope);
        }

        @Override
        public SqlValue accumulate(AccumulatorValue accumulatorValue, SqlValue value, List<SqlValue> arguments, int direction, boolean partition, int index) throws Exception {
            SqlValue minimumVal = accumulatorValue;
            if (accumulatorValue.isNull()) {
                minimumVal = value;
            } else if (accumulatorValue.compareTo(value, getContext()) > 0) {
                minimumVal = value;
            }
            // As with MAX, the accumulator object stays in place and only its value changes.
            accumulatorValue.setValue(minimumVal.getObject());
            return accumulatorValue;
        }

        @Override
        public boolean requiresOrder() {
            return true;
        }
    }

    /**
     * Collects values for STRING_AGG into a MultiArgAccumulator, together with the extra argument
     * values and the scope.
     */
    class StringAggAggregator extends Aggregator {
        public StringAggAggregator(Column column, Scope scope) {
            super(column, scope);
        }

        @Override
        public AccumulatorValue getAccumulator(Row data, int index, boolean mode) {
            if (data.size() <= index) {
                return new MultiArgAccumulator();
            }
            return (AccumulatorValue) data.get(index);
        }

        @Override
        public SqlValue accumulate(AccumulatorValue accumulatorValue, SqlValue value, List<SqlValue> arguments, int direction, boolean partition, int index) throws Exception {
            // aggregate already drops NULLs; this check also covers direct calls to accumulate.
            if (value.isNull()) {
                return accumulatorValue;
            }
            ((MultiArgAccumulator) accumulatorValue).add(value, arguments, getContext());
            return accumulatorValue;
        }
    }

    /**
     * Fallback for any function name that createAggregator does not match. The state stays as
     * getAccumulator made it, which is null for a new slot.
     */
    class NoOpAggregator extends Aggregator {
        public NoOpAggregator(Column column, Scope scope) {
            super(column, scope);
        }

        @Override
        public SqlValue accumulate(AccumulatorValue accumulatorValue, SqlValue value, List<SqlValue> arguments, int direction, boolean partition, int index) throws Exception {
            return accumulatorValue;
        }
    }

    /**
     * NTILE needs ORDER BY and a constant positive integer argument, both checked before any row
     * is accumulated.
     */
    class NtileAggregator extends Aggregator {
        public NtileAggregator(Column column, Scope scope) {
            super(column, scope);
        }

        @Override
        public AccumulatorValue getAccumulator(Row data, int index, boolean partition) {
            if (data.size() <= index) {
                // A fresh NTILE state starts at 1.
                return new NtileAccumulator(1L);
            }
            return (AccumulatorValue) data.get(index);
        }

        @Override
        public void validateCall(String method, FilterOperator argument, FilterOperator keyField, FilterOperator sortField) throws Exception {
            if (sortField == null) {
                Aggregator.throwOrderByRequired(method);
            }
            // Rejects an argument that is not a ConstantExpression or that reports false from
            // isAggregateWithArg.
            if (!(argument instanceof ConstantExpression) || !argument.isAggregateWithArg()) {
                throw new Exception("Only an outer scope or standalone expressions and sub-queries are allowed in the function 'NTILE'");
            }
        }

        @Override
        public SqlValue accumulate(AccumulatorValue accumulatorValue, SqlValue value, List<SqlValue> arguments, int direction, boolean partition, int index) throws Exception {
            // Only INTEGER and BIGINT are accepted, read as Integer and Long. Zero or a negative
            // bucket count throws below.
            int argType = value.getSqlType();
            if (argType != Types.INTEGER && argType != Types.BIGINT) {
                throw new Exception("Only constant integer value is allowed in the 'NTILE' argument.");
            }
            // Example: an INTEGER 4 becomes the long 4 and goes on to update, while 0 or -2 falls
            // through to the exception.
            long ntile = argType == Types.INTEGER ? ((Integer) value.getObject()).intValue() : ((Long) value.getObject()).longValue();
            if (ntile > 0) {
                ((NtileAccumulator) accumulatorValue).update(ntile, index, partition);
                return accumulatorValue;
            }
            throw new Exception("Function 'NTILE' takes only positive integer values");
        }
    }

    /**
     * Serves RANK when rowNumber is false and ROW_NUMBER when it is true. Both need ORDER BY and
     * report BIGINT.
     */
    class RankAggregator extends Aggregator {
        private boolean rowNumber;

        public RankAggregator(Column column, Scope scope, boolean rowNumber) {
            super(column, scope);
            this.rowNumber = rowNumber;
        }

        @Override
        public void validateCall(String method, FilterOperator argument, FilterOperator keyField, FilterOperator sortField) throws Exception {
            if (sortField == null) {
                Aggregator.throwOrderByRequired(method);
            }
        }

        @Override
        public AccumulatorValue getAccumulator(Row data, int index, boolean partition) {
            if (data.size() <= index) {
                // The rowNumber flag picks RowNumberCounterState; accumulate casts either state to
                // CounterState.
                return this.rowNumber ? new RowNumberCounterState() : new CounterState();
            } else {
                return (AccumulatorValue) data.get(index);
            }
        }

        /**
         * The direction, the partition flag and the scope go to the state's update, which works
         * out the rank; the input value is not read.
         */
        @Override
        public SqlValue accumulate(AccumulatorValue accumulatorValue, SqlValue value, List<SqlValue> arguments, int direction, boolean partition, int index) throws Exception {
            ((CounterState) accumulatorValue).update(direction, partition, getContext());
            return accumulatorValue;
        }

        @Override
        public int getType() {
            return Types.BIGINT;
        }
    }

    /**
     * Divides the sum of squared deviations by count - 1 instead of count. Example: three values
     * whose squared deviations sum to 8 give 8 / 2 = 4, against 8 / 3 for VARP.
     */
    class SampleVarianceAggregator extends VarianceAggregator {
        public SampleVarianceAggregator(Column column, Scope scope) {
            super(column, scope);
        }

        @Override
        protected long counterValue(AccumulatorValue accumulatorValue) {
            return accumulatorValue.getCount() - 1;
        }
    }

    /**
     * Adds non-null values and counts them. The count is what AverageAggregator.finish divides by.
     */
    class SumAggregator extends Aggregator {
        public SumAggregator(Column column, Scope scope) {
            super(column, scope);
        }

        @Override
        public SqlValue accumulate(AccumulatorValue accumulatorValue, SqlValue value, List<SqlValue> arguments, int direction, boolean partition, int index) throws Exception {
            // The first non-null value is stored widened: INTEGER and SHORT become Long, BYTE
            // becomes Integer, and other types are kept as given. Example: an INTEGER 7 is stored
            // as Long 7.
            if (accumulatorValue.isNull()) {
                Object accVal = value.getObject();
                if (value.getTypeCode() == ValueArithmetic.NumericType.INTEGER.getCode()) {
                    accVal = Long.valueOf(((Integer) accVal).intValue());
                } else if (value.getTypeCode() == ValueArithmetic.NumericType.SHORT.getCode()) {
                    accVal = Long.valueOf(((Short) accVal).shortValue());
                } else if (value.getTypeCode() == ValueArithmetic.NumericType.BYTE.getCode()) {
                    accVal = Integer.valueOf(((Byte) accVal).intValue());
                }
                accumulatorValue.setValue(accVal);
            } else {
                // Later values are added with ValueArithmetic.add in the scope, and the result's
                // object replaces the running sum.
                accumulatorValue.setValue(ValueArithmetic.add(accumulatorValue, value, getContext()).getObject());
            }
            accumulatorValue.increment();
            return accumulatorValue;
        }

        @Override
        public int getType() {
            int type = super.getType();
            // Maps TINYINT to INTEGER and both INTEGER and SMALLINT to BIGINT. Every other code passes
            // through, including -99 from a missing column.
            switch (type) {
                case Types.TINYINT:
                    return Types.INTEGER;
                case Types.INTEGER:
                case Types.SMALLINT:
                    return Types.BIGINT;
                default:
                    return type;
            }
        }

        @Override
        public boolean requiresOrder() {
            return true;
        }
    }

    /**
     * Population standard deviation: the square root of the VARP quotient, which must be a Double
     * object here.
     */
    class StdDevAggregator extends VarianceAggregator {
        public StdDevAggregator(Column column, Scope scope) {
            super(column, scope);
        }

        @Override
        protected Object extractValue(SqlValue obj) {
            return Double.valueOf(Math.sqrt(((Double) obj.getObject()).doubleValue()));
        }
    }

    /**
     * Square root of the sample variance. A null quotient is passed through as null instead of
     * being cast.
     */
    class SampleStdDevAggregator extends SampleVarianceAggregator {
        public SampleStdDevAggregator(Column column, Scope scope) {
            super(column, scope);
        }

        @Override
        protected Object extractValue(SqlValue obj) {
            if (obj.isNull()) {
                return null;
            }
            return Double.valueOf(Math.sqrt(((Double) obj.getObject()).doubleValue()));
        }
    }

    /**
     * Collects numeric inputs and has the CollectingAccumulator compute the median in finish.
     */
    class MedianAggregator extends AverageAggregator {
        /**
         * Both flags belong to the aggregator, not to a slot, so the first non-null value this
         * instance sees fixes the mode for every group it serves.
         */
        private boolean numeric = false;
        private boolean firstValue = true;

        public MedianAggregator(Column column, Scope scope) {
            super(column, scope);
        }

        @Override
        public AccumulatorValue getAccumulator(Row data, int index, boolean partition) {
            if (data.size() <= index) {
                return new CollectingAccumulator();
            }
            return (AccumulatorValue) data.get(index);
        }

        @Override
        public SqlValue accumulate(AccumulatorValue accumulatorValue, SqlValue value, List<SqlValue> arguments, int direction, boolean partition, int index) throws Exception {
            // the type of the first non-null value decides whether values are collected
            if (this.firstValue && !value.isNull()) {
                int actual = value.getTypeCode();
                this.numeric = actual == ValueArithmetic.NumericType.DECIMAL.getCode() || actual == ValueArithmetic.NumericType.DOUBLE.getCode() || actual == ValueArithmetic.NumericType.FLOAT.getCode() || actual == ValueArithmetic.NumericType.INTEGER.getCode() || actual == ValueArithmetic.NumericType.LONG.getCode() || actual == ValueArithmetic.NumericType.BYTE.getCode() || actual == ValueArithmetic.NumericType.SHORT.getCode();
                this.firstValue = false;
            }
            if (this.numeric) {
                // Only numeric inputs reach the collecting accumulator; after a non-numeric first
                // value, nothing is collected.
                accumulatorValue.setValue(value);
            }
            return accumulatorValue;
        }

        @Override
        public SqlValue finish(AccumulatorValue accumulatorValue) throws Exception {
            if (accumulatorValue == null || accumulatorValue.isNull()) {
                return accumulatorValue;
            }
            ((CollectingAccumulator) accumulatorValue).computeResult(getType(), getContext());
            return accumulatorValue;
        }
    }

    /**
     * Population variance, accumulated one value at a time; finish in AverageAggregator divides
     * the sum of squared deviations by the count.
     */
    class VarianceAggregator extends AverageAggregator {
        public VarianceAggregator(Column column, Scope scope) {
            super(column, scope);
        }

        @Override
        public AccumulatorValue getAccumulator(Row data, int index, boolean partition) {
            if (data.size() <= index) {
                return new DoubleValueNode();
            }
            return (AccumulatorValue) data.get(index);
        }

        @Override
        public SqlValue accumulate(AccumulatorValue accumulatorValue, SqlValue value, List<SqlValue> arguments, int direction, boolean partition, int index) throws Exception {
            // running mean and sum of squared deviations, updated one value at a time
            DoubleValueNode state = (DoubleValueNode) accumulatorValue;
            long n = state.getCount() + 1;
            SqlValue avgValOld = state.getValue();
            // Example: with mean 2 and sum 0 after a first value of 2, a second value of 4 gives n
            // = 2, corrector 2, new mean 3, corrector2 1 and product 2. The sum becomes 2, and
            // finish then gives 2 / 2 = 1 for VARP and 2 / 1 = 2 for VAR.
            SqlValue corrector = ValueArithmetic.subtract(value, avgValOld, getContext());
            SqlValue avgValNew = ValueArithmetic.add(avgValOld, ValueArithmetic.divide(corrector, n), getContext());
            // The mean goes through the NumericValue setter and getValue. The sum of products goes
            // through the Object setter and is what isNull, add and finish see.
            state.setValue((NumericValue) avgValNew);
            SqlValue corrector2 = ValueArithmetic.subtract(value, avgValNew, getContext());
            Object first = corrector.getObject();
            Object second = corrector2.getObject();
            // Both differences are cast to Double, so subtract must yield Double objects for these
            // inputs.
            SqlValue product = new DoubleValue(Double.valueOf(((Double) first).doubleValue() * ((Double) second).doubleValue()));
            accumulatorValue.setValue(accumulatorValue.isNull() ? product.getObject() : ValueArithmetic.add(accumulatorValue, product, getContext()).getObject());
            accumulatorValue.increment();
            return accumulatorValue;
        }

        @Override
        protected Object extractValue(SqlValue obj) {
            return obj.getObject();
        }
    }

    /**
     * The call itself becomes the first extra argument, and the expression starts active. The
     * primary argument stays null until replaceExpression supplies it.
     */
    public AggregateExpression(FunctionCall call, FilterOperator lhs) {
        super(call.getName(), lhs);
        this.function = call;
        addArgument(call);
        activate();
    }

    protected void activate() {
        this.active = true;
    }

    /**
     * After this, computeValue no longer reads row values and leaves the bound accumulator
     * unchanged.
     */
    protected void deactivate() {
        this.active = false;
    }

    /**
     * Needs initialize first, since it delegates to the aggregator created there.
     */
    protected void validateArguments(FilterOperator keyField, FilterOperator sortField) throws Exception {
        // The primary argument is passed as argument, and sortField is the value the ORDER BY
        // checks test for null.
        this.aggregator.validateCall(getFunctionName(), this.argument, keyField, sortField);
    }

    /**
     * Binds the aggregator to the slot at index in data and keeps the row for getRow. This must
     * happen before computeValue or evaluateRow for that slot.
     */
    @Override
    public void setValue(Row data, int index, boolean partition) {
        this.aggregator.bindAccumulator(data, index, partition);
        this.row = data;
    }

    /**
     * A star argument yields ConstantValues.STAR without computing the constant that replaced it.
     */
    protected SqlValue evaluate(Row row) throws Exception {
        return this.starArgument ? ConstantValues.STAR : this.argument.compute(row);
    }

    /**
     * Hooks whose results computeValue passes to aggregate as direction, partition flag and index;
     * here they give 0, false and -1.
     */
    protected int getIntArg() throws Exception {
        return 0;
    }

    protected boolean getBoolArg() throws Exception {
        return false;
    }

    protected int getDefaultIntArg() throws Exception {
        return -1;
    }

    /**
     * Returns null when there are no extra arguments, otherwise one computed value per extra
     * argument in list order.
     */
    protected List<SqlValue> evaluateArgs(Row row) throws Exception {
        List<SqlValue> evaluated = null;
        if (this.arguments != null) {
            evaluated = new ArrayList();
            for (Expression arg : this.arguments) {
                evaluated.add(arg.compute(row));
            }
        }
        return evaluated;
    }

    /**
     * Names are compared case-insensitively, and the first match wins. COUNT and LONG_COUNT are
     * tested before the star check, so only they accept '*'. Any other name with '*' throws, and
     * an unmatched name gets a NoOpAggregator.
     */
    protected Aggregator createAggregator(Expression exp, Scope scope) throws Exception {
        // The argument's column supplies the type that getType reports for the aggregators that
        // keep it.
        Column column = exp.getColumn(-1, 0);
        if (StringHelper.equalsIgnoreCase(getFunctionName(), AggregateNames.COUNT)) {
            return new CountAggregator(scope);
        }
        if (StringHelper.equalsIgnoreCase(getFunctionName(), AggregateNames.LONG_COUNT)) {
            return new LongCountAggregator(scope);
        }
        if (this.starArgument) {
            throw new Exception("Aggregate function " + getFunctionName().toUpperCase() + " cannot contain '*' argument");
        } else if (StringHelper.equalsIgnoreCase(getFunctionName(), AggregateNames.AVERAGE)) {
            return new AverageAggregator(column, scope);
        } else {
            if (StringHelper.equalsIgnoreCase(getFunctionName(), AggregateNames.VAR)) {
                return new SampleVarianceAggregator(column, scope);
            }
            if (StringHelper.equalsIgnoreCase(getFunctionName(), AggregateNames.VARP)) {
                return new VarianceAggregator(column, scope);
            }
            if (StringHelper.equalsIgnoreCase(getFunctionName(), AggregateNames.STDEV)) {
                return new SampleStdDevAggregator(column, scope);
            }
            if (StringHelper.equalsIgnoreCase(getFunctionName(), AggregateNames.STDEVP)) {
                return new StdDevAggregator(column, scope);
            }
            if (StringHelper.equalsIgnoreCase(getFunctionName(), AggregateNames.MAX)) {
                return new MaxAggregator(column, scope);
            }
            if (StringHelper.equalsIgnoreCase(getFunctionName(), AggregateNames.MIN)) {
                return new MinAggregator(column, scope);
            }
            if (StringHelper.equalsIgnoreCase(getFunctionName(), AggregateNames.SUM)) {
                return new SumAggregator(column, scope);
            }
            if (StringHelper.equalsIgnoreCase(getFunctionName(), AggregateNames.MEDIAN)) {
                return new MedianAggregator(column, scope);
            }
            if (StringHelper.equalsIgnoreCase(getFunctionName(), AggregateNames.STRING_AGG)) {
                return new StringAggAggregator(column, scope);
            }
            if (StringHelper.equalsIgnoreCase(getFunctionName(), AggregateNames.RANK)) {
                return new RankAggregator(column, scope, false);
            }
            // ROW_NUMBER and DENSE_RANK are separate names: the first gives a RankAggregator in
            // row-number mode, the second a DenseRankAggregator with its own accumulator.
            if (StringHelper.equalsIgnoreCase(getFunctionName(), AggregateNames.ROW_NUMBER)) {
                return new RankAggregator(column, scope, true);
            }
            if (StringHelper.equalsIgnoreCase(getFunctionName(), AggregateNames.DENSE_RANK)) {
                return new DenseRankAggregator(column, scope);
            }
            if (StringHelper.equalsIgnoreCase(getFunctionName(), AggregateNames.NTILE)) {
                return new NtileAggregator(column, scope);
            }
            if (StringHelper.equalsIgnoreCase(getFunctionName(), AggregateNames.PERCENT_RANK)) {
                return new PercentRankAggregator(column, scope);
            }
            return new NoOpAggregator(column, scope);
        }
    }

    /**
     * Needs initialize first, since the aggregator is created there.
     */
    protected boolean requiresOrder() {
        return this.aggregator.requiresOrder();
    }

    @Override
    public void initialize(Scope scope) throws Exception {
        // The primary argument must already be set through replaceExpression. It is initialized
        // before createAggregator reads its column.
        Asserts.check(this.argument != null);
        this.argument.initialize(scope);
        if (this.arguments != null) {
            for (Expression arg : this.arguments) {
                arg.initialize(scope);
            }
        }
        this.aggregator = createAggregator(this.argument, scope);
    }

    @Override
    protected SqlValue computeValue(Row row) throws Exception {
        // Extra arguments are computed before the primary value. In the inactive branch null is
        // passed, so aggregate returns the bound accumulator unchanged.
        if (this.active) {
            List<SqlValue> evaluated = evaluateArgs(row);
            SqlValue value = evaluate(row);
            return this.aggregator.aggregate(value, evaluated, getIntArg(), getBoolArg(), getDefaultIntArg());
        }
        return this.aggregator.aggregate(null, null, 0, false, -1);
    }

    @Override
    public SqlValue evaluateRow(Row row) throws Exception {
        // The extra arguments are evaluated for the row and their results dropped. The aggregator
        // then finishes the slot bound by setValue.
        if (this.arguments != null) {
            for (Expression arg : this.arguments) {
                arg.evaluateRow(row);
            }
        }
        return this.aggregator.evaluate(row);
    }

    private void setArgument(Expression argument) {
        // a '*' argument is replaced by the constant 1
        if (argument != null && (argument instanceof ColumnReference)) {
            ColumnReference col = (ColumnReference) argument;
            // Only a column reference named '*' counts as a star. The flag is never cleared, even
            // if a later call passes another argument.
            if (StringHelper.equalsIgnoreCase(col.getColumnName(), "*")) {
                this.starArgument = true;
                String argName = col.getAlias();
                if (StringHelper.isEmpty(argName)) {
                    // Without an alias, the name is the function name, '_' and the static count,
                    // ending in '_1' at its initial value; each such name raises the count.
                    argName = getFunctionName() + "_" + count++;
                }
                // The constant takes the star's place, so later stages see an ordinary argument.
                argument = new ConstantExpression(new Literal(DataType.NUMBER, "1"), this, argName);
            }
        }
        this.argument = argument;
    }

    private void addArgument(Expression argument) {
        // The list is created on first use and holds the arguments after the primary one.
        if (this.arguments == null) {
            this.arguments = new ArrayList();
        }
        this.arguments.add(argument);
    }

    /**
     * Matches by identity, not equals, and acts on the first match only; a null replacement
     * removes the entry. A list left empty becomes null, so evaluateArgs returns null and getNodes
     * adds nothing.
     */
    private void replaceArgument(Expression src, Expression replaceWith) {
        if (this.arguments == null) {
            return;
        }
        int i = 0;
        while (i < this.arguments.size()) {
            if (src == this.arguments.get(i)) {
                if (replaceWith == null) {
                    this.arguments.remove(i);
                    break;
                } else {
                    this.arguments.set(i, replaceWith);
                    break;
                }
            }
            i++;
        }
        if (this.arguments.size() == 0) {
            this.arguments = null;
        }
    }

    protected List<Expression> getArguments() {
        return this.arguments;
    }

    @Override
    public void replaceExpression(Expression src, Expression replaceWith) {
        // Once the argument is a star, replacements are ignored unless this is a WindowExpression.
        // A null src fills the primary argument first and appends later ones to the extra list. A
        // src identical to the primary argument goes through setArgument, so a star is detected
        // again.
        if (!this.starArgument || (this instanceof WindowExpression)) {
            if (src == null) {
                if (this.argument == null) {
                    setArgument(replaceWith);
                } else {
                    addArgument(replaceWith);
                }
            } else if (src == this.argument) {
                setArgument(replaceWith);
            } else {
                replaceArgument(src, replaceWith);
            }
        }
    }

    @Override
    public List<Expression> getNodes() {
        // Returns the primary argument first, then the extras, which include the function call
        // added by the constructor unless it was replaced or removed. Null before a primary
        // argument exists.
        if (this.argument == null) {
            return null;
        }
        List<Expression> children = new ArrayList();
        children.add(this.argument);
        if (this.arguments != null) {
            children.addAll(this.arguments);
        }
        return children;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean isAggregateWithArg() {
        // True only when a primary argument exists and it reports true itself.
        if (this.argument == null || !this.argument.isAggregateWithArg()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isSubquery() {
        return false;
    }

    @Override
    public boolean isAggregateFunction() {
        return true;
    }

    @Override
    public String getArgumentName() {
        return this.argument.getArgumentName();
    }

    @Override
    public boolean isEmpty() {
        // True for AverageAggregator and every subclass: median, both variances and both
        // standard deviations.
        return this.aggregator != null && (this.aggregator instanceof AverageAggregator);
    }

    @Override
    public boolean isLocked() {
        // Compares against the literal COUNT, so LONG_COUNT gives false.
        return StringHelper.equalsIgnoreCase(getFunctionName(), "COUNT");
    }

    @Override
    public String getAlias() {
        // An explicit alias on the call wins; otherwise one is generated from the call.
        String elementAlias = this.function.getExplicitAlias();
        if (!StringHelper.isEmpty(elementAlias)) {
            return elementAlias;
        }
        return AliasGenerator.generate(this.function);
    }

    @Override
    public int getFrameStart() {
        return this.frameStart;
    }

    @Override
    public void setFrameStart(int frameStart) {
        this.frameStart = frameStart;
    }

    @Override
    public int getFrameEnd() {
        return this.frameEnd;
    }

    @Override
    public void setFrameEnd(int frameEnd) {
        this.frameEnd = frameEnd;
    }

    @Override
    public FilterOperator[] getSubExpressions() {
        // Reports only this expression, not its arguments.
        return new FilterOperator[]{this};
    }

    @Override
    protected Column createColumn(int position, int offset) {
        // Built once: later calls return the cached column, whatever position they pass. The type
        // comes from the aggregator, so initialize must run first, and TypeInfo derives the
        // length, scale and precision from that type.
        if (this.column != null) {
            return this.column;
        }
        int columnType = this.aggregator.getType();
        int length = TypeInfo.getLength(columnType);
        int scale = TypeInfo.getScale(columnType);
        int precision = TypeInfo.getPrecision(columnType, length);
        this.column = new ResultColumn(position, "", "", "", "", getFunctionName(), getAlias(), columnType, 0, length, precision, scale, false, false, false, true, true, false, false, null, null, null);
        return this.column;
    }

    @Override
    public Row getRow() {
        return this.row;
    }
}
