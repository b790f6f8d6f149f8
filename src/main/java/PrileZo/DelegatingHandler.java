/*
 * Base for handlers that wrap another handler: process passes any non-null step to the subclass's
 * doProcess, ignores a null step, and rethrows any exception unchanged.
 */
package PrileZo;

public abstract class DelegatingHandler<P> implements ProcessorHandler<P> {

	ProcessorHandler<P> delegate;

	public DelegatingHandler(ProcessorHandler<P> delegate) {
		this.delegate = delegate;
	}

	@Override
	public <R> void process(ProcessingStep<R, P> step) throws Exception {
		try {
			if (step != null) {
				doProcess(step);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	protected abstract <R> void doProcess(ProcessingStep<R, P> step)
			throws Exception;

	@Override
	public ProcessorHandler<P> getDelegate() {
		return delegate;
	}
}
