package PrileZo;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Helpers for converting json paths into json pointers.
 */
public class JsonSupport {

	/* Store the current encoding to use when parsing byte arrays. */
	protected String encoding = "utf-8";
	
	/** Json paths use % character for wildcard operator. */
	public static String wildcard = "%";
	
	/** Store the value to use for trim. */
	protected boolean trimWhitespace = true;
	
	/** Store whether the text is marked up or not. */
	protected String markup = null;
	
	/** Store the text prefix. */
	protected String prefix = "";
	
	public static int TYPE_OBJECT = 0;
	
	public static int TYPE_ARRAY = 1;
	
	/** Store the last error, if any. */
	public Exception error;
	
	/**
     * Prime table sizes used when creating new hashtables.
     */
    static int[] hashSizes = new int[] {
      11, 23, 31, 43, 61, 83, 101, 127, 149, 163,
      181, 211, 233, 251, 271, 293, 313, 347, 373, 401
    };
	
    /**
     * Checks to see if an error occured. If so it is thrown here.
     */
    public void checkError() throws CoreException {
    	// A CoreException is rethrown as is; any other error is wrapped. error is not cleared, so
    	// every later call throws again.
    	if (error != null) {
    		if (error instanceof CoreException) {
    			throw (CoreException) error;
    		}
    		
			throw new CoreException("JSON parsing error.", Strings.getMessage(error));
		}
    }

    /**
     * Checks to see if this is the start of an array.
     * @param tokens
     * @param index
     * @return
     */
    public static boolean isArrayStart(TokenList tokens, int index) {
    	// Index 0 has no previous token, so get(-1) is never reached.
    	if (index < 1) {
    		return false;
    	}
    	
    	if (tokens.get(index - 1).equals("[")) {
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Checks to see if this is 2 keys from the start of an array.
     * @param tokens
     * @param index
     * @return
     */
    public static boolean isArrayStartAtTwo(TokenList tokens, int index) {
    	// Indexes below 2 have no token two places back.
    	if (index < 2) {
    		return false;
    	}
    	
    	if (tokens.get(index - 2).equals("[")) {
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Converts a json path into a json pointer accepted by the platform.
     */
    public static String toJsonPointer(String key, boolean escapeViaBackslash) {
    	// A null key yields "", not "/json".
    	if (key == null) {
    		return "";
    	}
		// If conversion fails, the key is used as given. Only keys starting with '$' are
		// rewritten.
		try {
			key = toPointerPath(key, true);
		} catch (Exception ignore) { }
    	
		StringBuilder text = new StringBuilder("/");
		
		// Loop through all characters until you get to a string.
		// Keep track of whether your in a string or not.
		int construct   = 1;
		int attr        = -1;
		
		for (int i = 0; i < key.length(); i++) {
			boolean hasNext =
				i + 1 < key.length();
			
			char character = key.charAt(i);
			char next      = (hasNext
				? key.charAt(i + 1) : '?');

			switch (construct) {
				case 1:
					if (hasNext &&
						character == '[' &&
						next == '\'') {
						construct = 5;
						// Also skips the quote that follows '['.
						i++;
					} else if (character == '[') {
						construct = 4;
					} else if (character != '/' && character != '.') {
						construct = 2;
						text.append(character);
					}
		
					break;
				case 2:
					if (character == '[') {
						construct = 6;
						// Steps back so state 6 handles the '[' itself.
						i--;
					} else if (character == '/' || character == '.') {
						construct = 1;
						text.append('/');
					} else {
						text.append(character);
					}
					
					break;
				case 3:
					if (character == ']') {
						construct = 6;
						text.append(']');
					} else {
						text.append(character);
					}
					break;			
				case 4:
					if (character == ']') {
						construct = 6;
					} else {
						if (escapeViaBackslash) {
							// Backslash, '/' and '[' inside brackets are escaped so they are not
							// read as separators. For example, ['a/b'] becomes /json/a\/b.
							if (character == '\\' || character == '/' || character == '[') {
								text.append("\\" + character);
							} else {
								text.append(character);
							}
						} else {
							text.append(character);
						}
					}
					break;
				case 5:				
					if (hasNext
						&& character == '\''
						&& next == ']') {
						construct = 6;
						
						i++;
					} else {
						if (escapeViaBackslash) {
							if (character == '\\' || character == '/' || character == '[') {
								text.append("\\" + character);
							} else {
								text.append(character);
							}
						} else {
							text.append(character);
						}
					}
					
					break;				
				case 6:
					if (character == '[') {
						construct = 3;
						// Remembers where '[' was written so a backslash can be inserted before it
						// if a name character follows the bracket.
						attr = text.length();
						text.append('[');
					} else if (character == '/' || character == '.' || character == '\\') {
						construct = 1;
						text.append("/");
					} else {
						if (escapeViaBackslash) {
							if (attr != -1) {
								text.insert(attr, "\\");
								attr = -1;
								construct = 2;
								text.append(character);
							} else {
								construct = 2;
								text.append(character);
							}
						} else {
							construct = 2;
							text.append(character);
						}
					}				
					break;
			}
		}
	
		// Closes a trailing bracket that was never closed.
		if (construct == 3) {
			text.append("]");
		}

		String result = text.toString();
		
		// Json pointers must start with /json
		if (!result.toLowerCase().equals("/json") && !result.toLowerCase().startsWith("/json/")) {
			result = "/json" + result;
		}
		
		// Drops only one trailing slash: "a." gives "/json/a".
		if (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		
		// Uses the literal "%", not the wildcard field, so changing wildcard does not affect this.
		return result.replaceAll("\\*", "%");
	}
	
    /**
     * Used to covert keys in an array to a pointer accepted by the platform.
     * @param table
     * @return
     */
    public Hashtable convertTable(Hashtable table, boolean lowerCaseValues, boolean escapeViaBackslash) {
		
		// Null protection.
		if (table == null) {
			// A null table gives an empty table, not null.
			return new Hashtable(1);
		}
		
		Hashtable values = null;
		
		// Resize the hashtable
		int size = table.size() * 2;
		
		// Picks the first listed size above twice the entry count: 10 entries give 20, which
		// becomes 23. From 201 entries on, the doubled count is used as is, so 250 entries give
		// 500.
		for (int i = 0; i < hashSizes.length; i++) {
			if (hashSizes[i] > size) {
				size = hashSizes[i];
				break;
			}
		}
		
		values = new Hashtable(size);
		
		// Loop through all keys converting the string into pointer paths.
		Enumeration keys = table.keys();
		String key = null;
		String value = null;
		
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			
			value = (String) table.get(key);
			
			// Keys and values must be Strings. Keys that map to the same pointer overwrite each
			// other, and the one enumerated last wins.
			values.put(toJsonPointer(key, escapeViaBackslash), lowerCaseValues ? value.toLowerCase() : value);
		}
		
		return values;
	}
    
    /**
     * Converts a json path starting with '$' into a platform json pointer path.
     * Other paths are returned unchanged.
     */
    public static String toPointerPath(String path, boolean escapeViaSlashes) throws CoreException {
    	// path must not be null. Only a '$' at position 0 triggers conversion, and the output has
    	// no "/json" prefix: "$.a.b" gives "/a/b".
    	if (path.indexOf('$') == 0) {
    		path = path.substring(1);
    		
    		StringBuilder text = new StringBuilder("/");
    		
    		int construct = 1;
    		for (int i = 0; i < path.length(); i++) {
    			boolean hasNext =
    				i + 1 < path.length();
    			
    			char letter = path.charAt(i);
    			char next   =
    				(hasNext ? path.charAt(i + 1) : '?');

    			switch (construct) {
    				case 1:
    					if (escapeViaSlashes 
    						&& hasNext &&
    						letter == '[' &&
    						next == '\'') {
    						construct = 5;
    						text.append("['");
    						i++;
    					} else if (escapeViaSlashes && letter == '[') {
    						construct = 4;
    						text.append("[");
    					} else if (letter == '.') {
    						// Skip leading separators.
    					} else {
    						construct = 2;
    						text.append(letter);
    					}
    					break;
    				case 2:
    					if (letter == '[') {
    						construct = 6;
    						i--;
    					} else if (letter == '.') {
    						construct = 1;
    						text.append('/');
    					} else {
    						text.append(letter);
    					}
    					break;
    				case 3:
    				case 4:
    					if (letter == ']') {
    						construct = 6;
    						text.append(']');
    					} else {
    						text.append(letter);
    					}					
    					break;					
    				case 5:					
    					if (hasNext
    						&& letter == '\''
    						&& next == ']') {
    						construct = 6;
    						i++;
    						text.append("']");
    					} else {
    						text.append(letter);
    					}					
    					break;										
    				case 6:
    					if (letter == '[') {
    						construct = 3;
    						text.append('[');
    					} else if (letter == '.') {
    						construct = 1;
    						text.append("/");
    					} else {
    						construct = 2;
    						text.append(letter);
    					}					
    					break;
    			}
    		}
    		
    		// Closes unterminated brackets so the output stays balanced.
    		switch (construct) {
    			case 3:
    			case 4:
    				text.append("]");
    				break;
    			case 5:
    				text.append("']");
    				break;
    		}

    		return text.toString();
    	}

    	return path;
    }
    
    /**
     * Returns the value, or the token at the index if no value was given.
     * An empty value directly after "{" yields the empty json constant.
     * @param tokens
     * @param index
     * @param value
     * @return
     */
    public static String valueOrEmpty(TokenList tokens, int index, String value) {
		// At index 0, value is returned even if null, since there is no previous token to inspect.
		if (index == 0) {
			return value;
		}
		
		if (value == null) {
			value =
				tokens.get(index);
		}
		// Only an empty value right after "{" maps to the empty constant.
		if ("{".equals(tokens.get(index - 1)) && Strings.isNullOrEmpty(value)) {
			return JsonConstants.EMPTY;
		}
		
		return value;
	}

	protected void validateMarkup() throws CoreException {
		// markup must contain prefix followed by "json".
		if (markup != null
			&& !markup.contains(Strings.concat(
					prefix, "json"))) {
	
			throw ErrorFactory.create(
					"500",
					"Invalid JSON markup. Expected json, but instead found [{0}].",
					markup);
		}
		
		
		// Clear the markup once it has been validated.
		if (markup != null) {
			// Cleared only after it passes, so a failing markup stays set and fails again on the
			// next call.
			markup = null;
		}

	}

}
