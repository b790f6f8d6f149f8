package PrileZo;

/**
 * A step of work over a payload of type P giving a result of type R.
 */
public interface ProcessingStep<R, P> {
}
