package PrileZo;

import java.util.List;

/**
 * Matches the children of two expression nodes: leaves (no children) match.
 */
public final class TreeMatcher {
    private TreeMatcher() {
    }

    public static boolean matchChildren(ColumnExpression node, ExpressionNode other, ResolveContext context) throws Exception {
        List<TreeNode> children = node.getChildren();
        List<TreeNode> others = other instanceof ColumnExpression ? ((ColumnExpression) other).getChildren() : null;
        return children == null ? others == null : children.equals(others);
    }
}
