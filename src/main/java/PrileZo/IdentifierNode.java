/*
 * Syntax node that holds an identifier's name; visiting it does nothing.
 */
package PrileZo;

public class IdentifierNode extends SyntaxNode {
	
	public IdentifierNode(String name, Table context) {
		super(context);
		
		this.name = name;
	}
	
	private IdentifierNode(Table context) {
		super(context);
	}

	public String getName() {
		return name;
	}

	@Override
	public void accept(NodeVisitor visitor) throws Exception {
		// no-op
	}
	
	@Override
	public Object clone() {
		// The copy is built through the private constructor with a null context, then copyFrom
		// fills in the base state and the name.
		IdentifierNode node =
			new IdentifierNode(null);
		
		node.copyFrom(this);
				
		return node;
	}
	
	@Override
	protected void copyFrom(SyntaxNode node) {
		super.copyFrom(node);
		
		name = ((IdentifierNode)node).name;
	}

	// stores the name portion of the identifer.
	String name;
}
