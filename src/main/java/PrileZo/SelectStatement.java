package PrileZo;

/**
 * The name the statement wrapper gives a SELECT.
 */
public class SelectStatement extends SelectQuery {
}
