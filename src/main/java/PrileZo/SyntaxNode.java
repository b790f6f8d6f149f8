package PrileZo;

/**
 * A node of a parsed template (the directives and names the template parser reads from its
 * token stream, Query); clones copy it with copyFrom.
 */
public abstract class SyntaxNode extends SqlNode {
    protected SyntaxNode(Table context) {
        super(context);
    }

    public abstract void accept(NodeVisitor visitor) throws Exception;

    protected void copyFrom(SyntaxNode node) {
        super.copyFrom(node);
    }
}
