package PrileZo;

public class DirectiveNode extends SyntaxNode {
	
	public DirectiveNode(Table context) {
		super(context);
	}

	public DirectiveNode(Query tokens, Table context) throws Exception {
		super(context);
		
		// The directive is the rest of the source text from the current position, trimmed.
		this.text   =
			tokens.getText().substring(tokens.getPosition()).trim();
		
		// Consumes every remaining token, so a directive always ends the input.
		while (! tokens.isAtEnd()) {
			tokens.next();
		}
	}

	@Override
	public void accept(NodeVisitor visitor) throws Exception {
		// no-op
	}

	@Override
	public Object clone() {
		DirectiveNode node =
			new DirectiveNode(null);
		
		node.copyFrom(this);
				
		return node;
	}

	@Override
	protected void copyFrom(SyntaxNode node) {
		super.copyFrom(node);
		
		text = ((DirectiveNode)node).text;
	}
	
	/**
	 * Returns the directive specified to the Vtl parser.
	 * @return
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * Sets the directive text specified to the Vtl parser.
	 * @param text
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	// stores the directive
	private String text;
}
