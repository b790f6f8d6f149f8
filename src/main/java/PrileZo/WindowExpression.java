package PrileZo;

/**
 * A window function (OVER ...): its arguments include its PARTITION BY and ORDER BY keys.
 */
public interface WindowExpression {
}
