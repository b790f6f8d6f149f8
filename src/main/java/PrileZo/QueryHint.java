package PrileZo;

/**
 * A hint a result column may be given about how its query runs.
 */
public interface QueryHint {
}
