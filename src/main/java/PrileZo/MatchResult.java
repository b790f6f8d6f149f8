package PrileZo;

/**
 * The result of a condition over a row: it holds (TRUE), it does not (NONE), or the row is done
 * (STOP).
 */
public enum MatchResult implements EvalResult {
    TRUE, NONE, STOP
}
