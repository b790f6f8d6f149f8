/*
 * Stack of TextToken objects built from pushed strings, where top always equals the index of the
 * last element, i.e. size minus one. The query methods read only the top token, while the methods
 * ending in All apply one operation to every token from bottom to top. Each token captures the
 * skip flags at push time, so setSkipBlankLines only affects later pushes.
 */
package PrileZo;

import java.util.Vector;

public class TextStack {
	private boolean skipBlankLines = true;
	private boolean skipComments = true;
	private Vector<TextToken> stack;
	private int top = -1;
    
    public TextStack() {
    	stack = new Vector<TextToken>();
    	top = -1;
    }
    
    public void setSkipBlankLines(boolean skipBlankLines)
    {
    	this.skipBlankLines = skipBlankLines;
    }
    
    public boolean isEmpty() {
    	return top < 0;
    }
	
	public void push(String data) {
		stack.add(new TextToken(data, skipBlankLines, skipComments));
		top++;
	}

	/**
	 * Callers must check isEmpty first: with top at -1, stack.get(-1) throws. finish runs before
	 * the token is removed.
	 */
	public void pop() throws FunctionException {
		stack.get(top).finish();
		stack.remove(top);
		top--;
	}

	public boolean hasCurrentToken() {
		return stack.get(top).hasToken();
	}
	
	public String currentToken() {
		return stack.get(top).getToken();
	}
	
	public String currentText() {
		return stack.get(top).toString();
	}

	public void feedAll(String data) throws FunctionException {
		for (int i = 0; i <= top; i++) {
			stack.get(i).feed(data);
		}
	}

	public void closeAll() throws FunctionException {
		for (int i = 0; i <= top; i++) {
			stack.get(i).close();
		}
	}

	public void encodeAll(String data) throws FunctionException {
		for (int i = 0; i <= top; i++) {
			stack.get(i).encode(data);
		}
	}

        public void flushAll() throws FunctionException {
		for (int i = 0; i <= top; i++) {
			stack.get(i).flush();
		}
	}

        public void replaceAll(String find, String replace) throws FunctionException {
		for (int i = 0; i <= top; i++) {
			stack.get(i).replace(find, replace);
		}
	}
}
