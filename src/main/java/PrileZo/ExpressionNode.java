package PrileZo;

/**
 * A node of an expression tree as its parent and the result columns see it: what it is
 * (nullable, grouped, sorted, an aggregate), the key it matches by, and the role it plays as an
 * argument of a window function (PARTITION BY: key field, ORDER BY: sort field).
 */
public interface ExpressionNode extends FilterOperator, TreeNode {
    @Override
    default ExpressionNode getParent() {
        return null;
    }

    default void setParentIndex(int index) {
    }

    default boolean isNullable() {
        return true;
    }

    default boolean isReadOnly() {
        return true;
    }

    default boolean isAutoIncrement() {
        return false;
    }

    default boolean isGrouped() {
        return false;
    }

    default boolean isSorted() {
        return false;
    }

    default boolean isAggregate() {
        return false;
    }

    default boolean isDistinct() {
        return false;
    }

    default boolean isFlagged() {
        return false;
    }

    default String getKey() {
        return null;
    }

    default boolean isKeyField() {
        return false;
    }

    default boolean isSortField() {
        return false;
    }
}
