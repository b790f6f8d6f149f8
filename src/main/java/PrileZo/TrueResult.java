package PrileZo;

/**
 * The result a condition operator gives when it holds, which stops the row's evaluation.
 */
public interface TrueResult extends EvalResult {
}
