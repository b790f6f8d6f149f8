package PrileZo;

class DoubleValueNode extends AccumulatorValue
{

	NumericValue value;

	public DoubleValueNode() {
		super(null);
		this.initialize();
	}

	@Override
	protected void initDefaults() {
		this.value = new DoubleValue(0d);
		setTag(null);
	}

	/**
	 * The copy gets a new DoubleValue, so it never shares the value object. It is always a
	 * DoubleValue, whatever type was set. The count and the sum of squares are copied too.
	 */
	@Override
	public SequenceValue copy() {
		DoubleValueNode clone = copyInto(new DoubleValueNode());
		clone.setTag(this.getTag());
		clone.value = new DoubleValue(getValue().getNumber());
		return clone;
	}

	public NumericValue getValue() {
		return value;
	}

	public void setValue(NumericValue value) {
		this.value = value;
	}
}
