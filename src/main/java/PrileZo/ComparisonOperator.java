package PrileZo;

/**
 * The operators the engine's rules test comparisons for, as the parser's Operator values.
 */
public final class ComparisonOperator {
    public static final Operator IN = Operator.IN;

    private ComparisonOperator() {
    }
}
