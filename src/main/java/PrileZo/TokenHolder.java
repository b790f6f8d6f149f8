package PrileZo;

/**
 * Holds a count and a token's integer and string values.
 */
class TokenHolder extends ValueHolder {
	public int count;
	
	public int intValue;
	public String stringValue;
	
	// Creates a token holder.
	public TokenHolder() {
		super(1);
	}
}
