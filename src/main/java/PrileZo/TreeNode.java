package PrileZo;

/**
 * A node of an expression tree as a parent replaces its children.
 */
public interface TreeNode {
}
