/*
 * Supplies a pass-through query step: no setup, input steps returned unchanged, and a built step
 * with limit zero over the source.
 */
package PrileZo;

class DefaultQueryStep extends QueryOptions {

    @Override
    protected void initialize() throws Exception { }
    @Override
    protected QueryStep transform(QueryStep inputStep) throws Exception { return inputStep; }

    @Override
    protected QueryStep createStep() throws Exception {
        return new StepBuilder(source, null).setLimit(0).build();
    }
}
