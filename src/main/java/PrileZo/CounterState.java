package PrileZo;

/**
 * Creates a counter state holder which holds on a private integer.
 */
class CounterState extends StateHolder {
	
	private int depth =  0;
	
	// Creates a counter state holder which holds on a private integer.
	public CounterState() {
		super(0);
	}

	
	//********************************************************************
	// Public StateHolder Methods
	//********************************************************************
	
	@Override
	public StateHolder copy() {
		CounterState copy =
			copyInto(new CounterState());
		
		copy.depth = depth;
		
		return copy;
	}
    
	@Override
	protected void reset() {
		super.reset();
		depth = 0;
	}

	/**
	 * A nonzero count stores depth+1 times and then resets depth; a zero count only increments
	 * depth. For example, counts 0, 0, 5 store three times on the third call. A group change drops
	 * any pending zeros first.
	 */
	public void update(int count, boolean groupChanged, ReportContext context) {
		// If the group changed, make sure our counter resets to 0.
		if (groupChanged) depth = 0;
		if (count != 0) {
			// Store once, then once more for every counted level.
			store();
			for (int i=depth;  i>0;  i--)  {
				store();
			}
			depth = 0;
		}
		else depth++;
	}
	
	@Override
	public void setValue(Object value) { }
	
	@Override
	public Object getResult() {
		return getValue(); 
	}
}
