package PrileZo;

/**
 * SQL AVG function implementation.
 */
class AvgFunction extends AggregateFunction {

	/**
	 * Constructs an AVG function instance.
	 */
	public AvgFunction(boolean distinct) {
		super("AVG", -99, distinct);
	}

	@Override
	public Object computeAverage(FunctionContext context, Object[] values)
		throws Exception {

		// With no values the result is the Integer 0, not a double.
		Object avg = 0;

		if (null != values && values.length > 0) {
			avg = averager.compute(values[0], 0.0);
		}

		return avg;
	}

}
