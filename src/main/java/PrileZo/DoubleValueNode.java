package PrileZo;

class DoubleValueNode extends ExpressionNode
{

	NumericValue value;

	public DoubleValueNode() {
		super(null);
		this.initialize();
	}

	@Override
	protected void initDefaults() {
		this.value = new DoubleValue(0d);
		setTag((Object) null);
	}

	/**
	 * The copy gets a new DoubleValue, so it never shares the value object. It is always a
	 * DoubleValue, whatever type was set.
	 */
	@Override
	public ExpressionNode copy() {
		DoubleValueNode clone = new DoubleValueNode();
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
