package PrileZo;

import java.util.List;

/**
 * Runs a step whose records go to a callback: the records are kept in the cache, then each is
 * written out with the fields of the step and handed to the callback, which adds its own fields
 * and writes the row.
 */
public class BatchedQueryBuilder extends QueryBuilder {
    private final List<ServiceRequest> cache;
    private final StatementContext writer;

    public BatchedQueryBuilder(StatementContext context, List<ServiceRequest> cache, StatementContext writer) {
        super(context);
        this.cache = cache;
        this.writer = writer;
    }

    public void run(RequestOperation step, ServiceRequest params, QueryCallback callback) throws FunctionException {
        step.execute(new StatementContext(context, params, cache::add));
        for (ServiceRequest record : cache) {
            for (String name : record.getNames()) writer.setOutput(name, record.getValue(name));
            callback.processDeletedRecords(new RecordContext(record));
        }
    }
}
