package PrileZo;

/**
 * What a function of the AggregateFunction framework is computed in; AVG reads nothing of it.
 */
public class FunctionContext {
}
