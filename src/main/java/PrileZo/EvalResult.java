package PrileZo;

/**
 * What an operator of the engine gives for a row: a value, a key or a match result.
 */
public interface EvalResult {
}
