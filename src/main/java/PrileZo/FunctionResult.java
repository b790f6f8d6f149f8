package PrileZo;

/**
 * A result of a function: its values by name.
 */
public class FunctionResult extends ServiceRequest {
}
