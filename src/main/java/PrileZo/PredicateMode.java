package PrileZo;

/**
 * How a predicate rule treats the conditions it normalizes: PredictTrue drops those that always
 * hold.
 */
public enum PredicateMode {
    PredictTrue
}
