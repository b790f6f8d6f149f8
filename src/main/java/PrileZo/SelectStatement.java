package PrileZo;

/**
 * A SELECT as the SOQL builder and the statement wrapper take it.
 */
public class SelectStatement extends SelectQuery {
}
