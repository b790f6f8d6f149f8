package PrileZo;

/**
 * A link of a chain of handlers that process steps over a payload of type P.
 */
public interface ProcessorHandler<P> {

    <R> void process(ProcessingStep<R, P> step) throws Exception;

    ProcessorHandler<P> getDelegate();
}
