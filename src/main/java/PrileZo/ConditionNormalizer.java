/*
 * Walks a condition tree recursively. Compound nodes are rebuilt from their normalized sides,
 * comparisons get constant arithmetic folded on each side and are dropped when they compare
 * constants that hold, and any other condition is returned as it is.
 */
package PrileZo;

/**
 * Normalizes a condition: constant arithmetic in comparisons is computed (Amount > 10 * 1000 is
 * Amount > 10000), and conditions ANDed that always hold (1 = 1) are dropped; the result is
 * null when nothing is left.
 */
public class ConditionNormalizer {
    private Condition condition;

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public Expression getResult() throws Exception {
        return normalize(condition);
    }

    private Condition normalize(Condition c) throws Exception {
        if (c instanceof CompoundCriteria) {
            CompoundCriteria compound = (CompoundCriteria) c;
            Condition left = normalize((Condition) compound.getLeft());
            Condition right = normalize((Condition) compound.getRight());
            // Under AND, a dropped side leaves the other side alone: (1 = 1) AND x gives x, and
            // two dropped sides give null.
            if (compound.getLogic() == LogicalOperator.And && (left == null || right == null)) return left == null ? right : left;
            // Under OR, a side that always holds makes the whole condition hold, so it is dropped
            // as well: x OR 1 = 1 gives null.
            if (left == null || right == null) return null;
            // The original node is kept when neither side changed, so an untouched tree comes back
            // as the same objects.
            return left == compound.getLeft() && right == compound.getRight() ? c : new LogicalCondition(left, compound.getLogic(), right);
        }
        if (c instanceof Comparison) {
            Comparison comparison = (Comparison) c;
            Expression left = fold(comparison.getLeftExpression());
            Expression right = fold(comparison.getRightExpression());
            if (left != comparison.getLeftExpression() || right != comparison.getRightExpression()) {
                // Cloned before its sides are replaced, so the caller's comparison keeps its
                // original expressions.
                comparison = (Comparison) comparison.clone();
                comparison.left = left;
                comparison.right = right;
            }
            return holds(comparison) ? null : comparison;
        }
        return c;
    }

    private static Expression fold(Expression e) {
        return e instanceof ArithmeticExpression && e.isConstant() ? new Literal(e.evaluate()) : e;
    }

    /** A comparison of constants that holds. */
    private static boolean holds(Comparison c) throws Exception {
        if (!c.getLeftExpression().isConstant() || !c.getRightExpression().isConstant()) return false;
        // An empty context and an empty row are enough here because both sides are constant.
        return Criteria.isTrue(c.evaluate(new EvaluationContext(null), new BaseRow(0)));
    }
}
