package PrileZo;

/**
 * Parser that reads key value strings into a key and separator.
 */
final class KeyValueParser {

	/** The key value to parse.  Example position@|. */
	private String key;
	
	/** Store the separator found in the literal syntax. */
	private String separator = "%";

	/** Store the tokens for details. */
	private final Query tokens;
	
	/**
	 * Initializes the parser with the tokens to read from.
	 * @param tokens
	 */
	public KeyValueParser(Query tokens) {
		this.tokens = tokens;
	}

	public String getKey() {
		return key;
	}
	
	public String getSeparator() {
		return separator;
	}
	
	/**
	 * Reads the key; if the next token is "@", the token after it becomes the separator, otherwise
	 * "%" remains. "position@|" gives key "position" and separator "|".
	 */
	public void parse() throws Exception {		
		key = tokens.next().value;
		
		if (tokens.peek().is("@")) {
			tokens.next();
			separator = tokens.next().value;
		}
	}
}
