package PrileZo;

/**
 * What walks the nodes of a parsed template (SyntaxNode.accept); the directive and identifier
 * nodes hand it nothing.
 */
public interface NodeVisitor {
}
